/*
 * Finds a usable Ghostscript executable once and caches it, together with a fixed argument list
 * for rendering to PNG through standard output, and removes Ghostscript temporary files.
 * useGhostscript fills the cache on its first call and again after setConfiguredToFalse.
 * getGhostScriptArgumentList hands out a copy, which stays empty until the cache is built.
 * Detection depends on the operating system and then runs the candidate with -v. Any candidate
 * whose version is missing or below 8.62 is rejected.
 */
package de.dalredor.evaarchiv.util;

import de.dalredor.evaarchiv.Constants;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.logging.Level;

public class Ghostscript {
  
  /**
   * Volatile because setConfiguredToFalse writes it without the class lock; the next
   * useGhostscript call then sees the reset and rebuilds the cache.
   */
  private static volatile boolean isConfigured;
  private static String gsExecute = "";
  private static List<String> gsArgumentList = Collections.emptyList();
  private static final GsTmpFileFilter gsTmpFileFilter = new GsTmpFileFilter();

  /**
   * Resolved against the working directory when the class loads.
   */
  public static String GS_TMP_DIR=new File("tmp").getAbsolutePath();
  
  public static synchronized ArrayList<String> getGhostScriptArgumentList() {
    // creating a new list so there is no way to access to the
    // original list and change its entries.
    return new ArrayList<>(gsArgumentList);
  }
  
  public static void setConfiguredToFalse() {
    isConfigured=false;
  }
  
  public static synchronized boolean useGhostscript() {
    if(!isConfigured) {
      gsExecute = getGhostScriptExecute();
      gsArgumentList = new ArrayList<>(13);
      gsArgumentList.add(gsExecute);
      gsArgumentList.add("-q");
      // Sends Ghostscript's own messages to stderr, so that with "-sOutputFile=-" standard output
      // carries only the image data.
      gsArgumentList.add("-sstdout=%stderr");
      gsArgumentList.add("-sOutputFile=-");
      gsArgumentList.add("-dSAFER");
      gsArgumentList.add("-dBATCH");
      gsArgumentList.add("-dNOPAUSE");
      gsArgumentList.add("-sDEVICE=png16m");
      // Set even when no executable was found, so a failed detection is not retried until
      // setConfiguredToFalse is called.
      isConfigured = true;
    }
    return !gsExecute.isEmpty();
  }
  
  private static String getGhostScriptExecute() {
    // Ghostscript muss verfügbar sein..
    if(!ConfigurationSettings.useGhostscript(null)) return ""; // ghostscript can not be used
  
    String ghostScriptExecute ="";
    
    if(Constants.OS_NAME.toUpperCase().contains("WINDOWS")) {
      String pathToGhostscript = "";
      File ghostscriptDir=new File(ConfigurationSettings.pathToGhostscript(null));
      // Without a valid directory the prefix stays empty, and the file names below are resolved
      // against the working directory.
      if(ghostscriptDir.isDirectory())
        pathToGhostscript=ghostscriptDir.getAbsolutePath()+"/";
      String osarch=(Constants.OS_ARCH.contains("64")) ? "64":"32"; 
      // Both files must match the architecture; on a 64-bit JVM these are gswin64c.exe and
      // gsdll64.dll.
      if(new File(pathToGhostscript+"gswin"+osarch+"c.exe").canExecute() && new File(pathToGhostscript+"gsdll"+osarch+".dll").canRead())
        ghostScriptExecute = new File(pathToGhostscript+"gswin"+osarch+"c.exe").getAbsolutePath();
    } else {
      if(Constants.OS_ARCH.contains("64") && new File("/evaext/PROG/GS/gs_linux_x86_64").canExecute()) {
        ghostScriptExecute = "/evaext/PROG/GS/gs_linux_x86_64";
      } else if(new File("/evaext/PROG/GS/gs_linux_x86").canExecute()) {
        ghostScriptExecute = "/evaext/PROG/GS/gs_linux_x86";
      } else ghostScriptExecute = "gs";
    }
  
    if(ghostScriptExecute.isEmpty()) return "";
    Process gsProcess = null;
    ProcessBuilder pb = new ProcessBuilder(ghostScriptExecute, "-v");
    pb.redirectErrorStream(true);
    try {
      gsProcess = pb.start();
      Scanner sc = new Scanner(gsProcess.getInputStream()).useLocale(Locale.US);
      Float gsVersion=Float.valueOf(0);
      while(sc.hasNext()) {
        // Takes the first token that parses as a float in the US locale, so output such as "GPL
        // Ghostscript 9.50 …" yields 9.5.
        if(sc.hasNextFloat()) { gsVersion=sc.nextFloat(); break; }
        else sc.next();
      }
      sc.close();
      if(gsVersion.equals(Float.valueOf(0))) throw new IOException("Version nicht gefunden");
      else if(gsVersion.compareTo(Float.valueOf((float)8.62)) < 0) throw new IOException("Version "+gsVersion+" zu klein");
      else Constants.LOGGER.log(Level.CONFIG,"Ghostscript gefunden:",new Object[] {ghostScriptExecute,"Version",gsVersion});
  
    } catch(IOException e) {
      // Also covers a failed pb.start, for example when "gs" is not on the PATH; in every failure
      // case the empty result disables Ghostscript.
      Constants.LOGGER.log(Level.WARNING,"Ghostscript kann nicht verwendet werden:",new Object[]{e.getLocalizedMessage()});
      ghostScriptExecute="";
    } finally {
      // Ends the process in every case.
      if(gsProcess != null) gsProcess.destroy();
    }
    return ghostScriptExecute;
  }
  
  public static void deleteGsTmpFiles() {
    File[] gsTmpFiles=new File(GS_TMP_DIR).listFiles(gsTmpFileFilter);
    if(gsTmpFiles != null) {
      for(File gsTmpFile : gsTmpFiles) {
        gsTmpFile.delete();
        // Files that cannot be deleted now are queued for deletion when the JVM exits.
        if(gsTmpFile.exists()) gsTmpFile.deleteOnExit();
      }
    }
  }

  private static class GsTmpFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
      if(file==null) return false;
      if(!file.exists()) return false;
      if(file.isDirectory()) return false;
      // Prefixes are compared case-insensitively after upper-casing the name.
      if(file.getName().toUpperCase().startsWith("_TE")) return true;
      if(file.getName().toUpperCase().startsWith("GS_")) return true;
      return false;
    }
  }
}
