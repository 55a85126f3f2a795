' Changes or removes the shortcuts in a folder that start a profile ("-profile <id>" in their
' arguments) and prints the path of each one (WindowsShortcutHandler keeps the printed files that
' still exist).
' Arguments: UPDATE <folder> <old profile id> <new profile id>
'            DELETE <folder> <profile id>
Option Explicit

Dim shell, fso, action, id, newId, file, paths, path, link, arguments

Set shell = WScript.CreateObject("WScript.Shell")
Set fso = WScript.CreateObject("Scripting.FileSystemObject")
action = WScript.Arguments(0)
id = WScript.Arguments(2)
If action = "UPDATE" Then newId = WScript.Arguments(3)

paths = Array()
For Each file In fso.GetFolder(WScript.Arguments(1)).Files
	If LCase(fso.GetExtensionName(file.Name)) = "lnk" Then
		ReDim Preserve paths(UBound(paths) + 1)
		paths(UBound(paths)) = file.Path
	End If
Next

For Each path In paths
	Set link = shell.CreateShortcut(path)
	arguments = " " & link.Arguments & " "
	If InStr(arguments, " -profile " & id & " ") > 0 Then
		If action = "UPDATE" Then
			link.Arguments = Trim(Replace(arguments, " -profile " & id & " ", " -profile " & newId & " "))
			link.Save
		ElseIf action = "DELETE" Then
			fso.DeleteFile path
		Else
			WScript.Quit 1
		End If
		WScript.Echo path
	End If
Next
