// Stand-in for the Windows look and feel that only a Windows JDK holds: jide-oss asks
// "instanceof WindowsLookAndFeel" when it installs its extension (Globals.setLookAndFeel), which
// fails on other systems for want of the class. Nothing here is ever used as a look and feel.
package com.sun.java.swing.plaf.windows;

public abstract class WindowsLookAndFeel extends javax.swing.plaf.basic.BasicLookAndFeel {
}
