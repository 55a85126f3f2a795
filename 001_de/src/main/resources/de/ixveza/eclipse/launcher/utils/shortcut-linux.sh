#!/bin/bash
# Writes a desktop entry and prints its path (LinuxShortcutHandler reads the first line).
# Arguments: <file name> <title> <destination folder> <target> <icon> [launcher arguments]
# The file is <destination folder>/<file name>.desktop and shows <title>. A target ending in .jar is
# started with the Java that runs the launcher. The launcher arguments (e.g. "-hide -profile <id>")
# are split at spaces.
name=${1//\//_}
title=$2
destination=$3
target=$4
icon=$5
arguments=$6

if [[ "$target" == *.jar ]]; then
	java=$(readlink -f "/proc/$PPID/exe" 2>/dev/null)
	[[ "$java" == */java ]] || java=java
	command="\"$java\" -jar \"$target\""
else
	command="\"$target\""
fi
[ -n "$arguments" ] && command="$command $arguments"

mkdir -p "$destination" || exit 1
file="$destination/$name.desktop"
cat > "$file" <<ENTRY || exit 1
[Desktop Entry]
Type=Application
Name=$title
Exec=$command
Icon=$icon
Terminal=false
ENTRY
chmod +x "$file"
echo "$file"
