#!/bin/bash
# Changes or removes the desktop entries in a folder that start a profile ("-profile <id>" in Exec)
# and prints the path of each one (LinuxShortcutHandler keeps the printed files that still exist).
# Arguments: UPDATE <folder> <old profile id> <new profile id>
#            DELETE <folder> <profile id>
action=$1
folder=$2
id=$3
newId=$4

for file in "$folder"/*.desktop; do
	[ -f "$file" ] || continue
	execLine=$(grep -m1 '^Exec=' "$file")
	[[ "$execLine " == *" -profile $id "* ]] || continue
	case "$action" in
		UPDATE)
			newExecLine="$execLine "
			newExecLine=${newExecLine/" -profile $id "/" -profile $newId "}
			newExecLine=${newExecLine% }
			content=$(while IFS= read -r line || [ -n "$line" ]; do
				if [ "$line" = "$execLine" ]; then echo "$newExecLine"; else echo "$line"; fi
			done < "$file")
			echo "$content" > "$file"
			;;
		DELETE)
			rm -f "$file"
			;;
		*)
			exit 1
			;;
	esac
	echo "$file"
done
