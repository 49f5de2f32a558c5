/*
 * Static helpers that split a path at its last dot and copy one file's bytes into another, with
 * the File overloads delegating to the String versions.
 */
package fr.cyvirex.caor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	
	public static String getExtension(String absolutePath){
		// The returned suffix keeps its dot, so "dir/a.tar.gz" gives ".gz"; a dot in a directory
		// name counts too.
		if (absolutePath.lastIndexOf(".") < 0)
			return "";
		return absolutePath.substring(absolutePath.lastIndexOf("."));
	}
	
	public static String getExtension(File file){
		return getExtension(file.getAbsolutePath());
	}
	public static String getWithoutExtension(String absolutePath) {
		// Needs a dot in the path; "dir/a.b.txt" gives "dir/a.b".
		return absolutePath.substring(0, absolutePath.lastIndexOf(".")); 
	}
	public static String getWithoutExtensionAbsoltePath(File file) {
		return getWithoutExtension(file.getAbsolutePath());
	}
	public static String getWithoutExtension(File f1) {
		// Uses only the bare name, so unlike the absolute-path variant the result has no
		// directory.
		String name = f1.getName();
		return getWithoutExtension(name);
	}
	public static void copyfile(String f1,String f2) throws IOException{
		copyfile(new File(f1),new File(f2));
	  }
	
	 public static void copyfile(File srFile, File dtFile) throws IOException{
		    try{
		      InputStream in = new FileInputStream(srFile);
	
		      OutputStream out = new FileOutputStream(dtFile);
	
		      // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
		      byte[] buf = new byte[1024];
		      int len;
		      while ((len = in.read(buf)) > 0){
		          out.write(buf, 0, len);
		      }
		      in.close();
		      out.close();
		    }
		    	
		    catch(FileNotFoundException ex){
		      // Logs the message, then rethrows so the caller still gets the exception.
		      System.out.println(ex.getMessage() + " in the specified directory.");
		      throw ex;
		    }
		    catch(IOException e){
		      System.out.println(e.getMessage());      
		      throw e;
		    }
	  }

}
