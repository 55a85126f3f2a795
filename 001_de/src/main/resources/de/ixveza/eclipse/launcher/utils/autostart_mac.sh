#!/bin/bash
# Adds or removes a login item of the launcher (MacShortcutHandler). A failure prints a line starting
# with "error".
# Arguments: CREATE <title> <target application> <hidden: true|false>
#            DELETE <title>
# The login item is named after <title> without ".app".
case "$1" in
	CREATE)
		result=$(osascript - "$3" "$4" 2>&1 <<'SCRIPT'
on run argv
	tell application "System Events" to make login item at end with properties {path:(item 1 of argv), hidden:((item 2 of argv) is "true")}
end run
SCRIPT
)
		;;
	DELETE)
		result=$(osascript - "${2%.app}" 2>&1 <<'SCRIPT'
on run argv
	tell application "System Events" to delete (every login item whose name is (item 1 of argv))
end run
SCRIPT
)
		;;
	*)
		echo "error: unknown command $1"
		exit 1
		;;
esac
if [ $? -ne 0 ]; then
	echo "error: $result"
	exit 1
fi
