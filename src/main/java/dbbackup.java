/*
 * Copies a database directory to a named backup folder, or copies such a folder back over it, by
 * running Windows cmd commands such as xcopy. main reads the mode and location from the arguments,
 * takes the name from a third argument or a prompt, checks it, then calls backupDatabase or
 * restoreDatabase. The static locale and rb are set first, because the messages printed after that
 * come from the bundle. Restore stops three services, deletes the live directory, copies the
 * backup, then starts the services again; failures print a message and exit with status 1.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

class dbbackup
{
	/**
	 * Both paths are relative, so they resolve against the working directory the tool is started
	 * from.
	 */
	static String dblocation = "..\\acmedb";
	static String conf_location = "..\\..\\jetty\\acme\\webapps\\root\\WEB-INF\\acme.properties";
	static Locale locale;
	static ResourceBundle rb;
	
	public static void main(String [] args)
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String bk_or_restore = new String();
		String bk_restore_location = new String();
		String bk_restore_name = new String();
		
		//set the locale!
		locale = new Locale(getLocale());
		// Must run before printUsage or any prompt, since those read rb.
		rb = ResourceBundle.getBundle("dbbackup", locale);
		
		if(args.length > 0) //if there is at least one parameter given
		{
			if(args.length >= 2) //if both backup/restore and location are given
			{
				bk_or_restore = args[0];
				bk_restore_location = args[1];
			}
			else //help
			{
				// printUsage exits the JVM, so a single argument never reaches the checks below.
				printUsage();
			}

			// The name is prompted for only with exactly two arguments; with three or more,
			// args[2] supplies it below.
			if(args.length == 2 && bk_or_restore.equals("backup"))
			{
				//get input from the user!
				try
				{
					System.out.print(rb.getString("enter_name_backup"));
					bk_restore_name = br.readLine();
				}
				catch(Exception e)
				{
					System.out.println(rb.getString("error_reading_name") + e);
					System.exit(1);
				}
			}
			else if(args.length == 2 && bk_or_restore.equals("restore"))
			{
				//get input from the user!
				try
				{
					System.out.print(rb.getString("enter_name_restore"));
					bk_restore_name = br.readLine();
					
					//make sure it's a valid backup name
					if(!(new File(bk_restore_location + "\\" + bk_restore_name)).isDirectory())
					{
						System.out.print(rb.getString("invalid_name"));
						System.exit(1);
					}
				}
				catch(Exception e)
				{
					System.out.println(rb.getString("error_reading_name") + e);
					System.exit(1);
				}				
			}

			if(args.length >= 3)
			{
				// A third argument overrides any name read earlier.
				bk_restore_name = args[2];
			}			

			//a double quote in the location would break out of the quoted shell argument
			if(backup_name_okay(bk_restore_name) && bk_restore_location.indexOf('"') < 0)
			{
				// The mode is compared case-sensitively, so "Backup" falls through to usage.
				if(bk_or_restore.equals("restore"))
				{
					restoreDatabase(bk_restore_location, bk_restore_name);
				}
				else if(bk_or_restore.equals("backup"))
				{
					backupDatabase(bk_restore_location, bk_restore_name);
				}
				else //help
				{
					printUsage();
				}
			}
			else
			{
				// Also reached for an unknown mode with exactly two arguments: no prompt runs, the
				// name stays as initialised, and backup_name_okay rejects it before the usage
				// branch can run.
				System.out.println("INVALID: the backup name you entered is invalid.");
				System.exit(1);
			}
		}
		else //help
		{
			printUsage();
		}
	}

	/**
	 * Rejects null (readLine returns this at end of input), an empty name, the literal text
	 * "null", and any name containing a double quote.
	 */
	private static boolean backup_name_okay(String name)
	{
		//a double quote would break out of the quoted shell argument
		if(name==null || name.equals("") || name.equals("null") || name.indexOf('"') >= 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Falls back to "en" when the properties file is missing or unreadable, or when it has no
	 * locale key.
	 */
	private static String getLocale()
	{
		try(FileInputStream fis = new FileInputStream(conf_location))
		{
			Properties prop = new Properties();
			prop.load(fis);
			
			if(!prop.containsKey("locale"))
			{
				return "en";
			}
			else
			{
				return prop.getProperty("locale", "en");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "en";
		}
	}

	/**
	 * Always ends with System.exit(1), so no caller continues after it.
	 */
	private static void printUsage()
	{
		System.out.println("\n" + rb.getString("help_ln1") + "\n--------------");
		System.out.println(rb.getString("help_ln2"));
		System.out.println("	" + rb.getString("help_ln3"));
		System.out.println(rb.getString("help_ln4"));
		System.out.println(rb.getString("help_ln5"));
		System.out.println("	" + rb.getString("help_ln6"));
		System.out.println(rb.getString("help_ln7"));
		System.exit(1);
	}

	private static void backupDatabase(String location, String name)
	{
		// xcopy flags: /I treats a missing target as a directory, /E copies all subdirectories
		// including empty ones, /Y overwrites without asking, /K keeps attributes, /H includes
		// hidden and system files, /C continues past errors.
		String cmd = "cmd.exe /c xcopy \"" + dblocation + "\" " + "\"" + location + "\\" + name + "\"" + " /i /E /Y /K /H /C";
		String cmd_text_output = "\"" + location + "\\" + name + "\"";

		//copy the dir now!
		if((new File(dblocation)).isDirectory())
		{
			System.out.println(rb.getString("attempting_backup") + cmd_text_output + "...");
			try
			{
				Process proc = Runtime.getRuntime().exec(cmd);
				InputStream is_s = proc.getInputStream();
				
				// Reads the child's output to the end so the child cannot block on a full pipe
				// before waitFor is reached.
				while(true)
				{
					int c = is_s.read();
					if(c == -1)
					{
						break;
					}
				}
				// A non-zero xcopy exit code is turned into an exception so the catch reports it
				// and exits.
				if(proc.waitFor() != 0)
				{
					throw new Exception("xcopy exit code " + proc.exitValue());
				}
				
				System.out.println(rb.getString("done"));
			}
			catch(Exception e)
			{
				System.out.println(rb.getString("error_running_cmd") + e);
				System.exit(1);
			}
		}
		else
		{
			System.out.println(rb.getString("could_not_perform"));
			System.exit(1);
		}
	}

	private static void restoreDatabase(String location, String name)
	{
		String cmd_text_output = "\"" + location + "\\" + name + "\"";
		//"echo d" answers xcopy's prompt that the target is a directory
		String cmd = "cmd.exe /c echo d | xcopy " + cmd_text_output + " \"" + dblocation + "\" /E /Y /K /H /C";
		File backup_file = new File(location + "\\" + name);
		
		//make sure it's a valid backup name, whether it was typed or given
		if(!backup_file.isDirectory())
		{
			System.out.print(rb.getString("invalid_name"));
			System.exit(1);
		}
		
		//ask user for confirmation that they want to restore this database
		try
		{
			System.out.println("\n" + rb.getString("warning_restore_ln1"));
			System.out.println(rb.getString("warning_restore_ln2"));
			System.out.println(rb.getString("warning_restore_ln3"));
			System.out.print("\n" + rb.getString("are_you_sure_continue"));

			// Reads one byte from standard input; only that first character is compared.
			char answer = (char)System.in.read();
			System.out.println(rb.getString("user_choice") + answer);
			
			// Accepts only the first character of either bundle string; any other answer returns
			// without changing anything.
			if(answer==rb.getString("yes_char").toCharArray()[0] || answer==rb.getString("yes_char_upper").toCharArray()[0])
			{

				//stop the database, web and central manager services
				stopServices();
				
				//delete the current DB
				System.out.println(rb.getString("deleting_current_db"));
				// waitFor makes the deletion finish before xcopy starts writing into the same
				// path.
				Runtime.getRuntime().exec("cmd.exe /c rmdir /S /Q \"" + dblocation + "\"").waitFor();
				System.out.println(rb.getString("done"));
			
				//copy the dir now!
				System.out.println(rb.getString("restoring_backup"));
				
				// If the copy throws or fails, the catch exits before startServices, so the
				// services stay stopped.
				Process proc = Runtime.getRuntime().exec(cmd);
				InputStream is_s = proc.getInputStream();
						
				// Same draining as in backupDatabase; services are started again only after this
				// copy has finished without error.
				while(true)
				{
					int c = is_s.read();
					if(c == -1)
					{
						break;
					}
				}
				if(proc.waitFor() != 0)
				{
					throw new Exception("xcopy exit code " + proc.exitValue());
				}
							
				System.out.println(rb.getString("done"));
				
				//start the services again
				startServices();
			}
			
		}
		catch(Exception e)
		{
			System.out.println(rb.getString("problem_with_restore") + e);
			System.exit(1);
		}

	}

	private static void stopServices()
	{
		System.out.println(rb.getString("stopping_services"));
		try
		{
			// Each waitFor makes the services stop one after another: database, then web, then
			// central manager.
			Runtime.getRuntime().exec("cmd.exe /c net stop smdbsrv").waitFor();
			Runtime.getRuntime().exec("cmd.exe /c net stop smwebsrv").waitFor();
			Runtime.getRuntime().exec("cmd.exe /c net stop smcentralmgr").waitFor();
			System.out.println(rb.getString("done"));
		}
		catch(Exception e)
		{
			System.out.println(rb.getString("error_stopping_srvs") + e);
			System.exit(1);
		}
	}

	private static void startServices()
	{
		System.out.println(rb.getString("starting_services"));
		try
		{
			// Starts the services in the same order they were stopped.
			Runtime.getRuntime().exec("cmd.exe /c net start smdbsrv").waitFor();
			Runtime.getRuntime().exec("cmd.exe /c net start smwebsrv").waitFor();
			Runtime.getRuntime().exec("cmd.exe /c net start smcentralmgr").waitFor();
			System.out.println(rb.getString("done"));
		}
		catch(Exception e)
		{
			System.out.println(rb.getString("error_starting_srvs") + e);
			System.exit(1);
		}
	}

}
