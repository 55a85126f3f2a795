#!/bin/bash
# Prints the folder the launcher asks for (OSUtils.findSpecialFolder reads the first line).
# Argument: Desktop | Autostart | StartMenu
case "$1" in
	Desktop)
		folder=$(xdg-user-dir DESKTOP 2>/dev/null)
		echo "${folder:-$HOME/Desktop}"
		;;
	Autostart)
		echo "${XDG_CONFIG_HOME:-$HOME/.config}/autostart"
		;;
	StartMenu)
		echo "${XDG_DATA_HOME:-$HOME/.local/share}/applications"
		;;
	*)
		exit 1
		;;
esac
