import java.awt.Component;
import java.awt.Dialog;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class PlayDialog extends NTIDialog
{	OptDialog optwin;
	
	String playerExe = "";
	JButton fileButton = new JButton();
	JTextField optField = new JTextField();
	JTextField pwdField = new JTextField();

	public PlayDialog(Dialog owner)
	{	optwin = (OptDialog) owner;
		setTitle("Player options");
		
		setDescWidth(120);
		addField("Player program", fileButton, 300);
		addField("Options", optField, 300);
		
		// The password field only exists above this version, and okAction checks the same
		// condition.
		if(SongTch.version > 20001)
		{
			addField("Password", pwdField, 300);
			pwdField.setText(optwin.passwd);
		}
				
		String cmd = optwin.playerCmd;
		if(cmd == null || cmd.length() == 0)
		{	playerExe = "";
		}
		else
		{	playerExe = getExe(cmd);
			optField.setText(optwin.playerOpt);
		}
	
		fileButton.setText(playerExe);
		fileButton.setToolTipText(playerExe);
		
		addFinishingTouches();
	}
	
	/**
	* Gets the executable from a filespec for the media player, taking
	* into account spaces and quotes
	*/
	public static String getExe(String cmd)
	{
		String exe = null;	
		
		// check for quotes at the beginning
		boolean begquot = false;
		if(cmd.charAt(0) == '\"')
			begquot = true;
		
		int i;
		// The loop starts at 1 so an opening quote is not taken as the closing one.
		for(i = 1; i < cmd.length(); i++)
		{	
			char c = cmd.charAt(i);
			if(begquot && c == '\"')
			{
				exe = cmd.substring(1, i);
				break;
			}
			else if(!begquot && c == ' ')
			{	exe = cmd.substring(0, i);
				break;
			}
		}
		
		if(exe == null)
			exe = cmd;
		
		return exe;
	}
	
	/**
	* Brings up a dialog box to let the user choose a program/exe
	* file.
	* startDir should be a string representing a recommended starting
	* directory. If null or invalid, will simply use current directory.
	* <P>Returns null if nothing was chosen or cancel is pushed.
	* Therefore this function probably should not be used to reset a value
	* to null.
	* @param title text of the approve button
	*/
	public static String chooseExe(String startDir, final String title,
		Component comp)
	{
		JFileChooser chooser = new JFileChooser(startDir);
		// Directories are selectable too, so the returned path may be a directory.
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	
		// Only select "*.exe" files
		chooser.addChoosableFileFilter(new FileFilter()
		{		
			public boolean accept(File f)
			{
				if(f.isDirectory())
					return true;
				return f.getName().toLowerCase().endsWith(".exe");
			}
			
			public String getDescription()
			{
				return "Executables";
			}
		});

		// preselect the starting path
		chooser.setSelectedFile(new File(startDir));
	
		if(chooser.showDialog(comp, title) != JFileChooser.APPROVE_OPTION)
			return null;
			
		File file = chooser.getSelectedFile();
		
		// no file selected
		if(file == null)
			return null;
		return file.getPath();
	}

	public void otherAction(JComponent field)
	{
		if(field == fileButton)
		{	String name = chooseExe(playerExe, "Select", this);
			if(name == null)
				return;
			playerExe = name;
			fileButton.setText(playerExe);
			fileButton.setToolTipText(playerExe);
		}
	}
	
	public boolean okAction()
	{
		if(SongTch.version > 20001)
		{
			String passwd = pwdField.getText();
			if(passwd.length() < 3)
			{
				ErrorPopup.show(this, "Password must be at least 3 characters long");
				return false;
			}
			optwin.passwd = passwd;
		}
		
		// if the player exe name contains spaces, prepend and append quotation marks
		// to ensure proper extraction of the exe name and the following arguments		
		int inx = playerExe.indexOf(' ');
		if(inx >= 0 && inx < playerExe.length()-1)
			playerExe = "\"" + playerExe + "\"";
			
		optwin.playerCmd = playerExe;
		optwin.playerOpt = optField.getText();
		return true;
	}

}
