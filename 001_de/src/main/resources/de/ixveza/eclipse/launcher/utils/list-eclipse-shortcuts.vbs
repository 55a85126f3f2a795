' Prints "<shortcut>!<executable>" or "<shortcut>!<executable>!<arguments>" for every shortcut on the
' desktops, in the start menus and in Quick Launch (with the pinned taskbar items) that starts an
' .exe in a folder holding .eclipseproduct (WindowsDiscoveryStrategy).
Option Explicit

Dim shell, fso

Set shell = WScript.CreateObject("WScript.Shell")
Set fso = WScript.CreateObject("Scripting.FileSystemObject")

Scan shell.SpecialFolders("Desktop")
Scan shell.SpecialFolders("AllUsersDesktop")
Scan shell.SpecialFolders("StartMenu")
Scan shell.SpecialFolders("AllUsersStartMenu")
Scan shell.ExpandEnvironmentStrings("%APPDATA%\Microsoft\Internet Explorer\Quick Launch")

Sub Scan(folderPath)
	Dim folder, file, subFolder, link, target
	On Error Resume Next
	If Not fso.FolderExists(folderPath) Then Exit Sub
	Set folder = fso.GetFolder(folderPath)
	For Each file In folder.Files
		If LCase(fso.GetExtensionName(file.Name)) = "lnk" Then
			target = ""
			Err.Clear
			Set link = shell.CreateShortcut(file.Path)
			If Err.Number = 0 Then target = link.TargetPath
			If LCase(fso.GetExtensionName(target)) = "exe" Then
				If fso.FileExists(fso.BuildPath(fso.GetParentFolderName(target), ".eclipseproduct")) Then
					If link.Arguments <> "" Then
						WScript.Echo file.Path & "!" & target & "!" & link.Arguments
					Else
						WScript.Echo file.Path & "!" & target
					End If
				End If
			End If
		End If
	Next
	For Each subFolder In folder.SubFolders
		Scan subFolder.Path
	Next
End Sub
