#!/bin/bash
# Prints one line per Eclipse installation found: "<path>" or "<path>!<name>".
# <path> is a file inside the installation; LinuxDiscoveryStrategy walks up from it to the folder that
# holds .eclipseproduct and takes the executable named by the .ini file there. <name> is the name of
# the desktop entry that starts it.

# the folder holding .eclipseproduct above the given file, if any
eclipseHome() {
	local dir
	dir=$(dirname "$1")
	while [ "$dir" != "/" ] && [ ! -f "$dir/.eclipseproduct" ]; do
		dir=$(dirname "$dir")
	done
	[ -f "$dir/.eclipseproduct" ]
}

# desktop entries of the menus and the desktop whose program lies inside an Eclipse installation
desktop=$(xdg-user-dir DESKTOP 2>/dev/null)
for file in "${XDG_DATA_HOME:-$HOME/.local/share}"/applications/*.desktop \
		/usr/local/share/applications/*.desktop /usr/share/applications/*.desktop \
		"${desktop:-$HOME/Desktop}"/*.desktop; do
	[ -f "$file" ] || continue
	program=$(sed -n 's/^Exec=//p' "$file" | head -n 1)
	if [[ "$program" == \"* ]]; then
		program=${program#\"}
		program=${program%%\"*}
	else
		program=${program%% *}
	fi
	[ -n "$program" ] || continue
	[[ "$program" == /* ]] || program=$(command -v "$program") || continue
	program=$(readlink -f "$program") || continue
	eclipseHome "$program" || continue
	name=$(sed -n 's/^Name=//p' "$file" | head -n 1)
	echo "$program!${name//!/}"
done

# installations in the home folder and the usual system folders
find "$HOME" /opt /usr/local /usr/lib /usr/share /snap -maxdepth 6 -type f -name .eclipseproduct 2>/dev/null
exit 0
