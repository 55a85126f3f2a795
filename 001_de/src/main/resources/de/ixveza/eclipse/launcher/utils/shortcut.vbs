' Creates, pins or unpins a shortcut of the launcher (WindowsShortcutHandler).
' Arguments: CREATE <title> <target> <destination folder> [launcher arguments...]
'            CREATE_PROFILE <title> <target> <destination folder> <icon> [launcher arguments...]
'            PIN <title> <target>
'            UNPIN <title> <target>
' CREATE and CREATE_PROFILE write <destination folder>\<title>.lnk and print its path. The launcher
' arguments are joined with spaces (so "-profile <id>" comes out as two arguments). A target ending
' in .jar is started with javaw -jar.
Option Explicit

Dim shell, fso, action, title, target, folder, icon, arguments, first, i, link, c, verb, verbName

Set shell = WScript.CreateObject("WScript.Shell")
Set fso = WScript.CreateObject("Scripting.FileSystemObject")
action = WScript.Arguments(0)
title = WScript.Arguments(1)
target = WScript.Arguments(2)

Select Case action
Case "CREATE", "CREATE_PROFILE"
	folder = WScript.Arguments(3)
	icon = ""
	first = 4
	If action = "CREATE_PROFILE" Then
		icon = WScript.Arguments(4)
		first = 5
	End If
	arguments = ""
	For i = first To WScript.Arguments.Count - 1
		arguments = Trim(arguments & " " & WScript.Arguments(i))
	Next
	For Each c In Array("\", "/", ":", "*", "?", """", "<", ">", "|")
		title = Replace(title, c, "_")
	Next

	Set link = shell.CreateShortcut(fso.BuildPath(folder, title & ".lnk"))
	If LCase(fso.GetExtensionName(target)) = "jar" Then
		link.TargetPath = "javaw.exe"
		link.Arguments = Trim("-jar """ & target & """ " & arguments)
	Else
		link.TargetPath = target
		link.Arguments = arguments
	End If
	link.WorkingDirectory = fso.GetParentFolderName(target)
	If icon <> "" Then link.IconLocation = icon & ",0"
	link.Save
	WScript.Echo link.FullName

Case "PIN", "UNPIN"
	For Each verb In WScript.CreateObject("Shell.Application").Namespace(fso.GetParentFolderName(target)).ParseName(fso.GetFileName(target)).Verbs
		verbName = LCase(Replace(verb.Name, "&", ""))
		If (action = "PIN" And verbName = "pin to taskbar") Or (action = "UNPIN" And verbName = "unpin from taskbar") Then verb.DoIt
	Next

Case Else
	WScript.Quit 1
End Select
