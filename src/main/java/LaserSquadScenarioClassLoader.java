/*
 * Defines a class from the bytes of the file named after the class plus ".class", resolved against
 * the working directory; on any error it prints the error and returns null.
 */
import java.io.File;
import java.io.FileInputStream;

class LaserSquadScenarioClassLoader extends ClassLoader 
{

public Class findClass(String name) 
{
	byte[] b=null;

	try
	{
	  File f = new File(name.concat(".class"));
	  FileInputStream fi = new FileInputStream(f);
	  b = new byte[(int)f.length()];
	  fi.read(b);
	  fi.close();
	}
	catch(Exception e) // Catch and print any kind of Exception
	{ 
	  System.out.println(e.toString());
	  return null;
	}
	
	return defineClass(name, b, 0, b.length); 
}
}
