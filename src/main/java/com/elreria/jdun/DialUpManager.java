/*
 * Wraps a native dial-up networking library in a Java API for listing, creating, editing, dialing
 * and hanging up phonebook entries, and for reading addresses and link statistics. A static
 * initializer picks and loads one native library by architecture and OS name. Each constructor
 * then checks a registration key and asks native code for its RAS layer, and records any failure
 * in static flags that many public methods test before calling native code. Synchronous dials put
 * a pending marker for the entry in a shared static table, start an asynchronous native dial and
 * poll once a second. notifyCallback updates that table and passes states to the one static
 * listener on a new thread.
 */
package com.elreria.jdun;

import java.util.Hashtable;

public class DialUpManager {

	/**
	 * Set false only by the static initializer when no native library loads; the constructors then
	 * throw, and the guarded methods return their failure values.
	 */
	private static boolean libraryLoaded=true;
    /**
     * Static, so once any constructor finds the RAS layer missing it stays false for every
     * instance, and the guarded methods return null, false or -1.
     */
    private static boolean rasLoaded=true;
    /**
     * One listener shared by every instance; the constructor taking a DialingNotification replaces
     * it, and notifyCallback reads it through getNotification.
     */
    private static DialingNotification notification;
	
    /**
     * Read only inside the trial branches, which run only when istrial returns true.
     */
    private static boolean registered=false;
    /**
     * Millisecond timestamp compared with System.currentTimeMillis by registered trial dials,
     * which are refused once the clock passes it.
     */
    private static long expiry=1059362950478L;

    /**
     * Returns false, so every trial branch below is skipped (dial counting, notices, expiry), and
     * the constructors always demand a valid key.
     */
    private static final boolean istrial(){
        return false;
    }
    
    /**
     * Case-insensitive substring test on os.name that is true for names containing Windows 95, 98,
     * Me or NT; a true result selects the jdun98 library.
     */
    private static final boolean iswin9x(){
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("windows 95") >= 0) return true;
        if (os.indexOf("windows 98") >= 0) return true;
        if (os.indexOf("windows me") >= 0) return true;
        if (os.indexOf("windows nt") >= 0) return true;
        return false;
    }

    /**
     * True only when os.name contains windows 2000, which selects the jdun2k library.
     */
    private static final boolean isw2k(){
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("windows 2000") >= 0) return true;
        return false;
    }

    /**
     * Passed unchanged to the native defineClass call by both constructors.
     */
    private int kcd=3479345;
	
    static{
    	
        // Runs once at class load. Only UnsatisfiedLinkError is caught, so a library that fails to
        // load leaves libraryLoaded false instead of failing class initialization.
        try{

            String arch = System.getProperty("os.arch").toLowerCase();

            // On amd64 the OS name is not consulted: jdun64 is tried first, then jdunxp, and if
            // both fail the error from the second load reaches the outer catch.
            if (arch.equals("amd64")) {
                //Try the 64-bit library first, fall back to the XP one
                try {
                    System.loadLibrary("jdun64");
                } catch (UnsatisfiedLinkError ex2) {
                    System.loadLibrary("jdunxp");
                }
                
            }else if (iswin9x()){
                // Tested before the Windows 2000 check; OS names that match neither test fall
                // through to jdunxp.
                System.loadLibrary("jdun98");
            }else if (isw2k()){
    			System.loadLibrary("jdun2k");
            }else{
    			System.loadLibrary("jdunxp");
            }
    		
        }catch(java.lang.UnsatisfiedLinkError ule){
            libraryLoaded=false;
        }

    }

    /**
     * The order is library check, key check, native defineClass, then the RAS probe. The key
     * passes if setRegistrationKey stored a valid key beforehand or if jdunkey.txt holds one.
     * Otherwise an error dialog is shown and the whole JVM exits with status 1 instead of
     * throwing.
     */
    public DialUpManager() throws LibraryLoadFailedException{
        if (!libraryLoaded) throw new JDUNLibraryLoadFailedException();
        if (!istrial()) if (!isValidKey(regkey)) if (!hasKeyFile()) {javax.swing.JOptionPane.showMessageDialog(null,"Invalid or missing JDUN Registration Key","Invalid Key",javax.swing.JOptionPane.ERROR_MESSAGE);System.exit(1);}
        this.defineClass(kcd);
        // The RAS probe runs on every construction. A failure is written to the static flag before
        // the throw, so instances built earlier also start returning failure values.
        if (!isRasLoaded()) {
            rasLoaded=false;
            throw new RASLibraryLoadFailedException();
        }
    }

    /**
     * The listener is stored before any check, so the shared listener is replaced even when this
     * constructor then throws or exits.
     */
    public DialUpManager(DialingNotification dn) throws LibraryLoadFailedException{
        notification=dn;
        if (!libraryLoaded) throw new JDUNLibraryLoadFailedException();
        if (!istrial()) if (!isValidKey(regkey)) if (!hasKeyFile()) {javax.swing.JOptionPane.showMessageDialog(null,"Invalid or missing JDUN Registration Key","Invalid Key",javax.swing.JOptionPane.ERROR_MESSAGE);System.exit(1);}
        this.defineClass(kcd);
        if (!isRasLoaded()) {
            rasLoaded=false;
            throw new RASLibraryLoadFailedException();
        }
    }

    /**
     * Reads jdunkey.txt from the current working directory into a buffer sized from the file
     * length. It decodes the bytes with the platform default charset and trims surrounding
     * whitespace before validating. A missing file, a key that fails validation or any Exception
     * while reading gives false.
     */
    private static boolean hasKeyFile(){
        try{
            java.io.File ff=new java.io.File("jdunkey.txt");
            if (!ff.exists()) return false;
            java.io.FileInputStream fis=new java.io.FileInputStream(ff);
            java.io.BufferedInputStream bis=new java.io.BufferedInputStream(fis);
            byte b[]=new byte[(int)ff.length()];
            bis.read(b);
            bis.close();
            String ss=new String(b);
            ss=ss.trim();
            if (!isValidKey(ss)) return false;
            return true;
        }catch(Exception e){
            return false;
        }
    }
    
    /**
     * Checked by the constructors, so setRegistrationKey must be called before the first
     * DialUpManager is built; when this key fails validation, the key file is tried.
     */
    private static String regkey="";
    
    /**
     * Affects only constructors that run after this call; existing instances are not checked
     * again.
     */
    public static final void setRegistrationKey(String k){
    	regkey=k;
    }
    
    /**
     * Delegates to native validation and turns any Exception into false.
     */
    private static final boolean isValidKey(String key){
        try{
            return isValidKeyJNI(key);
        }catch(Exception e){
            return false;
        }
    }

    private static native boolean isValidKeyJNI(String key);

	/**
	 * Counts trial dials across all instances; at 3, the trial branches show the limit notice and
	 * refuse the dial.
	 */
	private static int dialcount=0;
	
    /**
     * Math.random returns values in [0, 1), so the dialog appears only when the draw exceeds 0.75,
     * about one call in four. A draw of 0.8 shows it and 0.5 does not. The method returns at once
     * when registered.
     */
    private static final void showTrialNotice(){
        if (registered) return;
        double rand=Math.random();
        if (rand>0.75){

            javax.swing.JPanel p=new javax.swing.JPanel(new java.awt.BorderLayout());
            javax.swing.JLabel l1=new javax.swing.JLabel("You are running the trial version of JDUN (Java Dial-up Networking) by Sample Vendor Inc.");
            p.add(l1,java.awt.BorderLayout.NORTH);
            javax.swing.JLabel l2=new javax.swing.JLabel("Commercial use of this version is prohibited. Go to vendor.example to register.");
            p.add(l2,java.awt.BorderLayout.SOUTH);            
            javax.swing.JOptionPane.showMessageDialog(null,p);

        }
    }

    /**
     * Modal dialog shown each time a trial dial is refused at the count limit; it blocks the
     * dialing thread until the user dismisses it.
     */
    private static final void showDialLimitNotice(){

            javax.swing.JPanel p=new javax.swing.JPanel(new java.awt.BorderLayout());
            javax.swing.JLabel l1=new javax.swing.JLabel("You have reached the dial limit of this trial version of JDUN by Sample Vendor Inc.");
            p.add(l1,java.awt.BorderLayout.NORTH);
            javax.swing.JLabel l2=new javax.swing.JLabel("Commercial use of this version is prohibited. Go to vendor.example to register.");
            p.add(l2,java.awt.BorderLayout.SOUTH);
            javax.swing.JOptionPane.showMessageDialog(null,p);

    }
    
    /**
     * Returns null when a native layer is unavailable; otherwise it returns whatever the native
     * lookup gives, which may also be null.
     */
    public String getUsername(String entryName){
        if (!libraryLoaded) return null;
        if (!rasLoaded) return null;
        return getUsernameJNI(entryName);
    }

    public String getPassword(String entryName){
        if (!libraryLoaded) return null;
        if (!rasLoaded) return null;
        return getPasswordJNI(entryName);
    }

    private native String getUsernameJNI(String entryName);
    
    private native String getPasswordJNI(String entryName);

    private native boolean hasInternetJNI();

    /**
     * Does not test the load flags; any Exception from the native call is reported as not
     * connected.
     */
    public boolean isInternetConnected(){
        try{
            return hasInternetJNI();
        }catch(Exception e){
            return false;
        }
    }
    
    /**
     * -1 means a native layer is unavailable; any other value comes straight from native code.
     */
    public int getEntryDialingState(String entryName){
        if (!libraryLoaded) return -1;
        if (!rasLoaded) return -1;
        return getEntryDialingStateJNI(entryName);
    }
    
    private native int getEntryDialingStateJNI(String entryName);

    /**
     * Returns an empty string instead of null when the native call throws an Exception, and does
     * not test the load flags; the three methods below follow the same pattern.
     */
    public String getPPPIPAddress(String entryName){
        try{
        	return getPPPIPAddressJNI(entryName);
        }catch(Exception e){
        	return "";
        }
    }

    /**
     * Same empty-string fallback as getPPPIPAddress, but it uses the separate non-entry native
     * lookup.
     */
    public String getPPPIPAddressForNonEntry(String nonEntryName){
        try{
        	return getPPPIPAddressForNonEntryJNI(nonEntryName);
        }catch(Exception e){
        	return "";
        }
    }

    private native String getPPPIPAddressJNI(String entryName);

    private native String getPPPIPAddressForNonEntryJNI(String entryName);

    public String getPPPIPAddressServer(String entryName){
        try{
        	return getPPPIPAddressServerJNI(entryName);
        }catch(Exception e){
        	return "";
        }
    }

    public String getPPPIPAddressServerForNonEntry(String nonEntryName){
        try{
        	return getPPPIPAddressServerForNonEntryJNI(nonEntryName);
        }catch(Exception e){
        	return "";
        }
    }

    private native String getPPPIPAddressServerJNI(String entryName);

    private native String getPPPIPAddressServerForNonEntryJNI(String entryName);

    
    /**
     * False both when a native layer is unavailable and when the native rename reports failure.
     */
    public boolean renameEntry(String entryName,String newName){
        if (!libraryLoaded) return false;
        if (!rasLoaded) return false;
        return renameEntryJNI(entryName,newName);
    }
    
    private native boolean renameEntryJNI(String entryName,String newName);

    public boolean deleteEntry(String entryName){
        if (!libraryLoaded) return false;
        if (!rasLoaded) return false;
        return deleteEntryJNI(entryName);
    }
    
    private native boolean deleteEntryJNI(String entryName);

    /**
     * Runs the native create-entry dialog on a new thread so the caller returns at once; nothing
     * reports when or how the dialog closed.
     */
    public void displayCreateEntryWindowAsynchronous(){
        if (!libraryLoaded) return;
        if (!rasLoaded) return;
        // Held in a final local because the anonymous thread class can only read final locals.
        final DialUpManager manager=this;
        Thread t=new Thread(){
            public final void run(){
                DialUpManager.launchCreateEntryDialog(manager);
            }
        };
        t.start();
    }
    
    /**
     * Blocks the calling thread until the native dialog returns.
     */
    public void displayCreateEntryWindowSynchronous(){
        if (!libraryLoaded) return;
        if (!rasLoaded) return;
        this.showCreateEntryDialog();
    }
    
    private native void showCreateEntryDialog();

    /**
     * Asynchronous like the create dialog: the entry name is copied into a field of the thread,
     * and the caller gets no result.
     */
    public void displayEditEntryWindowAsynchronous(final String entryName){
        if (!libraryLoaded) return;
        if (!rasLoaded) return;
        final DialUpManager manager=this;
        Thread t=new Thread(){
            String name=entryName;
            public final void run(){
                DialUpManager.launchEditEntryDialog(manager,name);
            }
        };
        t.start();
    }

    public void displayEditEntryWindowSynchronous(final String entryName){
        if (!libraryLoaded) return;
        if (!rasLoaded) return;
        this.showEditEntryDialog(entryName);
    }
    
    private native void showEditEntryDialog(String entryName);
    
    /**
     * Dial record for each entry, shared by all instances. It holds dialPending while a
     * synchronous dial waits, dialComplete once state 28 arrives, or an Integer error code.
     * Hashtable rejects null keys, so a null entry name makes put throw a NullPointerException.
     */
    private static Hashtable pendingDials=new Hashtable();
    /**
     * Sentinel objects compared by identity only; their contents carry no meaning.
     */
    private static Object dialPending=new Object();
    private static Object dialComplete=new Object();

    /**
     * Synchronized on the instance, so callbacks through one instance update the table one at a
     * time; the listener is called later on its own thread.
     */
    private synchronized void notifyCallback(final String entryName,final int dialingState,final int errorCode){

        // Error code 1 clears the record and returns before the state checks. A synchronous waiter
        // then finds no record and returns -2, and the listener is never told.
        if (errorCode==1){
            DialUpManager.pendingDials.remove(entryName);
            return;
        }
        // A positive error code replaces the record with an Integer, and a synchronous waiter then
        // hangs the entry up and returns it. For example, state 3 with error 5 leaves Integer 5 in
        // the table. Zero or negative codes leave the record alone.
        if (errorCode>0){
            DialUpManager.pendingDials.remove(entryName);
            DialUpManager.pendingDials.put(entryName,new Integer(errorCode));
        }

        // state 28 marks a completed connection
        if (dialingState==28){
        	// This runs after the error step, so a callback carrying both state 28 and a positive
        	// error code ends as complete, not as an error.
        	DialUpManager.pendingDials.remove(entryName);
            DialUpManager.pendingDials.put(entryName,DialUpManager.dialComplete);
        }else{
        	Object o=DialUpManager.pendingDials.get(entryName);
        	// Any further state for an entry already marked complete hangs it up. The complete
        	// marker lives until the waiter removes it or the entry is dialed again.
        	if (DialUpManager.dialComplete.equals(o)){
        		hangUpEntry(entryName);
        	}
        }

        // Delivery runs on a fresh thread so the callback returns without waiting for the
        // listener. Each delivery locks the listener object, so calls into it never overlap, but
        // separate threads may deliver states out of order.
        Thread t=new Thread(){
            String name=entryName;
            int ds=dialingState;
            int ec=errorCode;

            public final void run(){
                // With no listener the state is dropped; the table update above has already taken
                // effect.
                if (DialUpManager.getNotification()==null) return;
                synchronized(DialUpManager.getNotification()) {
                    DialUpManager.getNotification().notifyDialingState(name,ds,ec);
                }
            }
        };
        t.start();
    }
    
    private static boolean isLibraryLoaded(){
        return libraryLoaded;
    }

    /**
     * Code 0 is answered in Java without a native call; any other code goes to the native lookup.
     */
    public String getErrorMessageForCode(int errorCode){
        if (!libraryLoaded) return null;
        if (!rasLoaded) return null;
        if (errorCode==0) return "No Error";
        return getErrorMessage(errorCode);
    }

    /**
     * Checks each name from getEntryNames in turn and stops at the first connected one.
     */
    public boolean isConnected(){
        if (!libraryLoaded) return false;
        if (!rasLoaded) return false;
        String[] en=this.getEntryNames();
        for (int i=0; i < en.length; i++) {
        	if (this.isEntryConnected(en[i])) return true;
        }
        return false;
    }

    /**
     * Runs the same native check as isEntryConnected on the given name.
     */
    public boolean isNonEntryConnected(String name){
        return this.isEntryConnected(name);
    }

    public boolean isEntryConnected(String entryName){
        if (!libraryLoaded) return false;
        if (!rasLoaded) return false;
        return isEntryConnectedJNI(entryName);
    }
    
    private native boolean isEntryConnectedJNI(String entryName);

    private native String getErrorMessage(int errorCode);

    /**
     * Queries native code on each call; only the constructors call it.
     */
    private boolean isRasLoaded() {
        return loadedRasLibrary();
    }

    private native boolean loadedRasLibrary();

    /**
     * Exact, case-sensitive comparison with each name returned by getEntryNames.
     */
    public boolean hasEntry(String entryName){
    	String e[]=this.getEntryNames();
        for (int i=0; i < e.length; i++) {
    	if(e[i].equals(entryName)) return true;
        }
    	return false;
    }

    native String getDefaultEntryJNI();

    /**
     * All three statistic getters return -2 when the native call throws an Exception; any other
     * value, negative ones included, comes from native code.
     */
    public long getStatisticDuration(String entryName){
    	 try{return getStatTimeJNI(entryName);}catch(Exception e){return -2;}
    }
    
    public long getStatisticReceived(String entryName){
       	 try{return getStatReceivedJNI(entryName);}catch(Exception e){return -2;}
    }

    public long getStatisticTransmitted(String entryName){
       	 try{return getStatTransmittedJNI(entryName);}catch(Exception e){return -2;}
    }

    native long getStatTimeJNI(String entryName);
    native long getStatTransmittedJNI(String entryName);
    native long getStatReceivedJNI(String entryName);

    /**
     * Catches Error as well as Exception, so a missing native method also yields null instead of
     * propagating.
     */
    public String getDefaultEntry(){
    	try{
    		return getDefaultEntryJNI();
    	}catch(Exception e){
    		return null;
    	}catch(Error e){
    		return null;
    	}    	
    }

    /**
     * Null when a native layer is unavailable; otherwise the native list is returned as is.
     */
    public String[] getEntryNames(){
        if (!libraryLoaded) return null;
        if (!rasLoaded) return null;
        return getEntryNamesJNI();
    }

    /**
     * Finds the first device whose type equals modem, ignoring case; null if there is none or if
     * the devices are unavailable.
     */
    public DialUpDevice getDialUpDeviceModem(){
    	return getDialUpDevice("modem");
    }

    public DialUpDevice getDialUpDevice(String type){
    	DialUpDevice dvs[]=this.getDialUpDevices();
    	if (dvs==null) return null;
        for (int i = 0; i < dvs.length; i++) {
            // Case-insensitive type match, and the first match wins. type must not be null.
            if (dvs[i].getType().toLowerCase().equals(type.toLowerCase())) return dvs[i];
        }
        return null;
    }
    
    /**
     * Native code returns a flat array of pairs, which is regrouped into devices. For example,
     * {p0, p1, q0, q1} becomes two devices: the first with a=p0 and b=p1, the second with a=q0 and
     * b=q1. The pairing relies on an even array length; a null array stays null and an empty one
     * gives an empty result.
     */
    public DialUpDevice[] getDialUpDevices(){
        if (!libraryLoaded) return null;
        if (!rasLoaded) return null;
    	String[] dl=getDevicesJNI();
    	if (dl==null) return null;
    	if (dl.length<=0) return new DialUpDevice[0];
    	DialUpDevice[] ddl=new DialUpDevice[dl.length/2];
    	// Filled with placeholder devices first so the loop below can set their fields in place.
    	for (int j=0; j<ddl.length; j++){
    		ddl[j]=new DialUpDevice("","");
    	}
    	int index=0;
        for (int i = 0; i < dl.length; i+=2) {
            ddl[index].a=dl[i];
            ddl[index].b=dl[i+1];
            index++;
        }
    	return ddl;
    }

    private native String[] getEntryNamesJNI();
    private native String[] getDevicesJNI();

    /**
     * Null for a null name and for any Exception or Error from native code, so callers see null
     * for every failure.
     */
    public DialUpEntryProperties getDialUpEntryProperties(String entryName){
    	try{
        if (entryName==null) return null;
        return getEntryPropertiesJNI(entryName);
    	}catch(Exception e){
    		return null;
    	}catch(Error e){
    		return null;
    	}
    }

    private native DialUpEntryProperties getEntryPropertiesJNI(String entryName);

    /**
     * Refuses a name that already exists. New entries get properties built from an empty string
     * and the first modem-type device, which is null when none is found.
     */
    public boolean createEntry(String entryName){
    	if (this.hasEntry(entryName)) return false;
    	DialUpEntryProperties d=new DialUpEntryProperties("",this.getDialUpDeviceModem());
    	return this.setDialUpEntryProperties(entryName,d);
    }

    public boolean createEntry(String entryName,DialUpEntryProperties d){
    	if (this.hasEntry(entryName)) return false;
    	return this.setDialUpEntryProperties(entryName,d);
    }
    
    /**
     * Makes no existence check, unlike createEntry; the result is whatever native code reports.
     */
    public boolean setDialUpEntryProperties(String entryName,DialUpEntryProperties d){
    	return this.setEntryPropertiesJNI(entryName,d);
    }
    
    private native boolean setEntryPropertiesJNI(String entryName,DialUpEntryProperties d);

    public int dialEntrySynchronous(String entryName){
        return this.dialEntrySynchronous(entryName,"");
    }
    
    /**
     * Blocks the caller with no timeout until the record changes. It returns a nonzero native
     * start code unchanged, 0 on completion, the callback's error code after hanging up, or -2
     * when the record was removed, for example by hangUpEntry or by error code 1.
     */
    public int dialEntrySynchronous(String entryName,String userName){
        if (!libraryLoaded) return -1;
        if (!rasLoaded) return -1;
        // istrial returns false, so this block never runs. In trial mode it would count dials and
        // refuse after 3, or refuse registered dials once the expiry time has passed.
        if (istrial()){
            if (!registered){
                if (DialUpManager.dialcount>=3) {showDialLimitNotice();return -1;}
                showTrialNotice();
                DialUpManager.dialcount++;
            }else{
                if (System.currentTimeMillis()>expiry) return -1;
            }
        }
        // The pending marker is stored before the native call so that a completion callback
        // arriving quickly cannot be overwritten by this put.
        DialUpManager.pendingDials.put(entryName,DialUpManager.dialPending);
        int dialResult=dialEntryAsynch(entryName,userName);
        // A failed start clears the record so it cannot linger as pending.
        if (dialResult!=0) {DialUpManager.pendingDials.remove(entryName);return dialResult;}
        while(true){
            // Interruption is swallowed, so interrupting this thread cannot cancel the wait.
            try{Thread.sleep(1000);}catch(Exception e){}
            Object state=DialUpManager.pendingDials.get(entryName);
            if (state==null) return -2;
            if (state==DialUpManager.dialPending) continue;
            // The complete marker is removed on return; while it stays, any later state callback
            // for this entry makes notifyCallback hang up the new connection.
            if (state==DialUpManager.dialComplete){
            	DialUpManager.pendingDials.remove(entryName);
            	return 0;
            }
            if (state instanceof Integer){
            	// hangUpEntry also removes the record, so the table holds nothing for this entry
            	// afterwards.
            	hangUpEntry(entryName);
            	Integer ec=(Integer)state;
            	return ec.intValue();
            }
        }
    }
    
    /**
     * Returns as soon as the native dial starts; progress and errors reach only the listener.
     */
    public boolean dialEntryAsynchronous(String entryName){
    	return this.dialEntryAsynchronous(entryName, "");
    }

    public boolean dialEntryAsynchronous(String entryName,String userName){
        if (!libraryLoaded) return false;
        if (!rasLoaded) return false;
        if (istrial()){
            if (!registered){
                if (DialUpManager.dialcount>=3) {showDialLimitNotice();return false;}
                showTrialNotice();
                DialUpManager.dialcount++;
            }else{
                if (System.currentTimeMillis()>expiry) return false;
            }
        }
        // Clears any old record, such as a complete marker left by an earlier dial, which would
        // make notifyCallback hang up this new connection on its first state. No pending marker is
        // stored, so a completion gets recorded but nothing waits for it.
        DialUpManager.pendingDials.remove(entryName);
        int dr=dialEntryAsynch(entryName,userName);
        if (dr==0) return true;
        return false;
    }

    private native int dialEntryAsynch(String entryName,String userName);

    /**
     * Same polling as the two-argument form, but it uses the native dial that takes a password;
     * domain and phone are passed as empty strings.
     */
    public int dialEntrySynchronous(String entryName,String userName,String password){
        if (!libraryLoaded) return -1;
        if (!rasLoaded) return -1;
        if (istrial()){
            if (!registered){
                if (DialUpManager.dialcount>=3) {showDialLimitNotice();return -1;}
                showTrialNotice();
                DialUpManager.dialcount++;
            }else{
                if (System.currentTimeMillis()>expiry) return -1;
            }
        }

        DialUpManager.pendingDials.put(entryName,DialUpManager.dialPending);
        int dialResult=dialEntryAsynch2(entryName,userName,password,"","");
        if (dialResult!=0) {DialUpManager.pendingDials.remove(entryName);return dialResult;}
        while(true){
            try{Thread.sleep(1000);}catch(Exception e){}
            Object state=DialUpManager.pendingDials.get(entryName);
            if (state==null) return -2;
            if (state==DialUpManager.dialPending) continue;
            if (state==DialUpManager.dialComplete){
            	DialUpManager.pendingDials.remove(entryName);
            	return 0;
            }
            if (state instanceof Integer){
            	hangUpEntry(entryName);
            	Integer ec=(Integer)state;
            	return ec.intValue();
            }
        }
    }
    
    /**
     * Asynchronous form with a password; domain and phone are passed as empty strings.
     */
    public boolean dialEntryAsynchronous(String entryName,String userName,String password){
        if (!libraryLoaded) return false;
        if (!rasLoaded) return false;
        if (istrial()){
            if (!registered){
                if (DialUpManager.dialcount>=3) {showDialLimitNotice();return false;}
                showTrialNotice();
                DialUpManager.dialcount++;
            }else{
                if (System.currentTimeMillis()>expiry) return false;
            }
        }
        DialUpManager.pendingDials.remove(entryName);
        int dr=dialEntryAsynch2(entryName,userName,password,"","");
        if (dr==0) return true;
        return false;
    }

    /**
     * Like the password form, but it also passes the domain; the phone stays an empty string.
     */
    public int dialEntrySynchronous(String entryName,String userName,String password,String domain){
        if (!libraryLoaded) return -1;
        if (!rasLoaded) return -1;
        if (istrial()){
            if (!registered){
                if (DialUpManager.dialcount>=3) {showDialLimitNotice();return -1;}
                showTrialNotice();
                DialUpManager.dialcount++;
            }else{
                if (System.currentTimeMillis()>expiry) return -1;
            }
        }
        DialUpManager.pendingDials.put(entryName,DialUpManager.dialPending);
        int dialResult=dialEntryAsynch2(entryName,userName,password,domain,"");
        if (dialResult!=0) {DialUpManager.pendingDials.remove(entryName);return dialResult;}
        while(true){
            try{Thread.sleep(1000);}catch(Exception e){}
            Object state=DialUpManager.pendingDials.get(entryName);
            if (state==null) return -2;
            if (state==DialUpManager.dialPending) continue;
            if (state==DialUpManager.dialComplete){
            	DialUpManager.pendingDials.remove(entryName);
            	return 0;
            }
            if (state instanceof Integer){
            	hangUpEntry(entryName);
            	Integer ec=(Integer)state;
            	return ec.intValue();
            }
        }
    }
    
    /**
     * Passes every argument, phone number included, to the native dial; the waiting and return
     * values match the other synchronous forms.
     */
    public int dialEntrySynchronous(String entryName,String userName,String password,String domain,String phone){
        if (!libraryLoaded) return -1;
        if (!rasLoaded) return -1;
        if (istrial()){
            if (!registered){
                if (DialUpManager.dialcount>=3) {showDialLimitNotice();return -1;}
                showTrialNotice();
                DialUpManager.dialcount++;
            }else{
                if (System.currentTimeMillis()>expiry) return -1;
            }
        }
        DialUpManager.pendingDials.put(entryName,DialUpManager.dialPending);
        int dialResult=dialEntryAsynch2(entryName,userName,password,domain,phone);
        if (dialResult!=0) {DialUpManager.pendingDials.remove(entryName);return dialResult;}
        while(true){
            try{Thread.sleep(1000);}catch(Exception e){}
            Object state=DialUpManager.pendingDials.get(entryName);
            if (state==null) return -2;
            if (state==DialUpManager.dialPending) continue;
            if (state==DialUpManager.dialComplete){
            	DialUpManager.pendingDials.remove(entryName);
            	return 0;
            }
            if (state instanceof Integer){
            	hangUpEntry(entryName);
            	Integer ec=(Integer)state;
            	return ec.intValue();
            }
        }
    }
    
    public boolean dialEntryAsynchronous(String entryName,String userName,String password,String domain){
        if (!libraryLoaded) return false;
        if (!rasLoaded) return false;
        if (istrial()){
            if (!registered){
                if (DialUpManager.dialcount>=3) {showDialLimitNotice();return false;}
                showTrialNotice();
                DialUpManager.dialcount++;
            }else{
                if (System.currentTimeMillis()>expiry) return false;
            }
        }
        DialUpManager.pendingDials.remove(entryName);
        int dr=dialEntryAsynch2(entryName,userName,password,domain,"");
        if (dr==0) return true;
        return false;
    }
    
    public boolean dialEntryAsynchronous(String entryName,String userName,String password,String domain,String phone){
        if (!libraryLoaded) return false;
        if (!rasLoaded) return false;
        if (istrial()){
            if (!registered){
                if (DialUpManager.dialcount>=3) {showDialLimitNotice();return false;}
                showTrialNotice();
                DialUpManager.dialcount++;
            }else{
                if (System.currentTimeMillis()>expiry) return false;
            }
        }
        DialUpManager.pendingDials.remove(entryName);
        int dr=dialEntryAsynch2(entryName,userName,password,domain,phone);
        if (dr==0) return true;
        return false;
    }

    private native int dialEntryAsynch2(String entryName,String userName,String password,String domain,String phone);
    
    public String dialNonEntrySynchronous(String phone,String userName,String password){
    	return this.dialNonEntrySynchronous(phone,userName,password,"");
    }
    
    /**
     * Dials without a phonebook entry, under a generated name. It returns that name on success and
     * null for a start failure, a removed record or an error code. On an error code the record
     * stays in the table and the line is not hung up here.
     */
    public String dialNonEntrySynchronous(String phone,String userName,String password,String domain){
        if (!libraryLoaded) return null;
        if (!rasLoaded) return null;
        if (istrial()){
            if (!registered){
                if (DialUpManager.dialcount>=3) {showDialLimitNotice();return null;}
                showTrialNotice();
                DialUpManager.dialcount++;
            }else{
                if (System.currentTimeMillis()>expiry) return null;
            }
        }
        // A fresh name on each call keeps concurrent non-entry dials from sharing one record.
        String name=DialUpManager.generateEntryName();
        DialUpManager.pendingDials.put(name,DialUpManager.dialPending);
        int dialResult=dialEntryAsynch3(name,userName,password,domain,phone);
        if (dialResult!=0) {DialUpManager.pendingDials.remove(name);return null;}
        while(true){
            try{Thread.sleep(1000);}catch(Exception e){}
            Object state=DialUpManager.pendingDials.get(name);
            if (state==null) return null;
            if (state==DialUpManager.dialPending) continue;
            if (state==DialUpManager.dialComplete){
            	DialUpManager.pendingDials.remove(name);
            	return name;
            }
            if (state instanceof Integer){
            	return null;
            }
        }
    }
    
    public String dialNonEntryAsynchronous(String phone,String userName,String password){
    	return this.dialNonEntryAsynchronous(phone,userName,password,"");
    }
    
    /**
     * Returns the generated name as soon as the native dial starts, before any connection exists,
     * or null if the dial fails to start; no record is stored for it.
     */
    public String dialNonEntryAsynchronous(String phone,String userName,String password,String domain){
        if (!libraryLoaded) return null;
        if (!rasLoaded) return null;
        if (istrial()){
            if (dialcount>=3) {showDialLimitNotice();return null;}
            showTrialNotice();
            DialUpManager.dialcount++;
        }
        String name=DialUpManager.generateEntryName();
        int dr=dialEntryAsynch3(name,userName,password,domain,phone);
        if (dr==0) return name;
        return null;
    }

    /**
     * Joins UID, the current milliseconds, a dot and a random suffix from 0 to 999. For example,
     * time 1000 and a draw of 0.042 give UID1000.42, because 0.042 times 1000 is truncated to 42.
     */
    static String generateEntryName(){
        long time=System.currentTimeMillis();
        int suffix=(int)(Math.random()*1000);
        return new StringBuffer("UID").append(String.valueOf(time)).append(".").append(String.valueOf(suffix)).toString();
    }

    private native int dialEntryAsynch3(String entryName,String userName,String password,String domain,String phone);
    
    /**
     * Non-entry connections are hung up the same way as entries, using their generated name.
     */
    public boolean hangUpNonEntry(String entryName){
    	return this.hangUpEntry(entryName);
    }
    
    /**
     * Null is refused before Hashtable.remove, which would throw on a null key. Removing the
     * record before the native hang-up makes a synchronous waiter on this entry return -2, and
     * keeps notifyCallback from treating later states as a completed connection to hang up.
     */
    public boolean hangUpEntry(String entryName){
        if (!libraryLoaded) return false;
        if (!rasLoaded) return false;
        if (entryName==null) return false;
    	DialUpManager.pendingDials.remove(entryName);
    	
        return hangUpEntryJNI(entryName);
    }
    
    private native boolean hangUpEntryJNI(String entryName);
    
    private native void defineClass(int k);
    
    /**
     * Called from the asynchronous create-dialog thread to run the native dialog on the given
     * instance.
     */
    static void launchCreateEntryDialog(DialUpManager dm){
        dm.showCreateEntryDialog();
    }

    static void launchEditEntryDialog(DialUpManager dm,String entryName){
        dm.showEditEntryDialog(entryName);
    }
    
    /**
     * Read when each delivery thread runs, not when the callback arrived, so a listener swapped in
     * between receives the state.
     */
    static DialingNotification getNotification(){
    	return notification;
    }

}
