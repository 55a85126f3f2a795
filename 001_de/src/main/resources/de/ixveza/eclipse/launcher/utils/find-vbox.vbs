' Prints "<shortcut>!<executable>!" for every shortcut on the desktops and in the start menus that
' starts VirtualBox.exe (WindowsVirtualBoxInstallationFinder takes the text between the first "!" and
' the trailing "!").
Option Explicit

Dim shell, fso

Set shell = WScript.CreateObject("WScript.Shell")
Set fso = WScript.CreateObject("Scripting.FileSystemObject")

Scan shell.SpecialFolders("Desktop")
Scan shell.SpecialFolders("AllUsersDesktop")
Scan shell.SpecialFolders("StartMenu")
Scan shell.SpecialFolders("AllUsersStartMenu")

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
			If LCase(fso.GetFileName(target)) = "virtualbox.exe" Then WScript.Echo file.Path & "!" & target & "!"
		End If
	Next
	For Each subFolder In folder.SubFolders
		Scan subFolder.Path
	Next
End Sub
