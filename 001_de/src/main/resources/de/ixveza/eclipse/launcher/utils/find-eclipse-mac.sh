#!/bin/bash
# Prints the executable of every Eclipse application bundle found in /Applications and the home
# folder, one path per line: <Name>.app/Contents/MacOS/<executable> (MacDiscoveryStrategy names the
# installation after the bundle). The executable is the one named like the bundle's .ini file.
find /Applications "$HOME" -maxdepth 5 -type d -name "*.app" -prune 2>/dev/null | while IFS= read -r app; do
	for ini in "$app"/Contents/Eclipse/*.ini "$app"/Contents/MacOS/*.ini; do
		[ -f "$ini" ] || continue
		executable="$app/Contents/MacOS/$(basename "$ini" .ini)"
		[ -x "$executable" ] && echo "$executable"
	done
done
exit 0
