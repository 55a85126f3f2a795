' Prints the folder the launcher asks for (OSUtils.findSpecialFolder reads the first line).
' Argument: Desktop | Startup | StartMenu
WScript.Echo WScript.CreateObject("WScript.Shell").SpecialFolders(WScript.Arguments(0))
