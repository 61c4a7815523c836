/*
 * Keeps a registry of BaseFunction objects keyed by string id. The shared instance from
 * getInstance is created once. Its constructor lists every class entry in the app's dex file whose
 * name contains the funcs package name, loads each by short name in that package, creates it with
 * its no-arg constructor and calls register(this), which lets each function add itself through
 * registerFunction. Any class that fails to load, create or cast is skipped silently. Integer and
 * String ids share one map, so 7 and "7" reach the same entry.
 */
package me.torvilix.epos.function;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import me.torvilix.epos.ePOSApplication;

public class FunctionManager {
    private static FunctionManager fm = null;
    private HashMap<String, BaseFunction> functions = new HashMap<>();
    public FunctionManager(){
        init();
    }
    /**
     * Created on the first call and cached after that; calling the public constructor directly
     * runs a fresh scan and builds a new map each time.
     */
    public static FunctionManager getInstance(){
        if(fm == null)
         fm = new FunctionManager();
        return fm;
    }

    private void init(){

        String packageName= "me.torvilix.epos.function.funcs";
        try {
            String cls[] = getClassesOfPackage(packageName);
            for (int i = 0; i < cls.length; i++) {
                String className = cls[i];
                try {
                    Class<?> clazz = Class.forName(packageName + "."+ className);
                    // Classes that don't implement BaseFunction, are abstract or lack a public
                    // no-arg constructor throw here, and the catch skips them.
                    BaseFunction a = (BaseFunction) clazz.newInstance();
                    a.register(this);
                } catch (Exception e) {
                //Intentionally ignore
                }
            }
        }catch(Exception e){
            //Intentionally ignore
        }
    }

    private String[] getClassesOfPackage(String packageName) {
        ArrayList<String> classes = new ArrayList<String>();
        DexFile df = null;
        try {
            String packageCodePath = ePOSApplication.context.getPackageCodePath();
            // Opens the app's own code file to enumerate every class name it contains.
            df = new DexFile(packageCodePath);
            Enumeration<String> iter = df.entries();
            while (iter.hasMoreElements()) {
                String className = iter.nextElement();
                // This is a substring match, so nested classes such as "Foo$1" and classes in
                // subpackages also pass. Trimming keeps only the text after the last dot, so init
                // looks a subpackage class up directly in funcs and skips it if it isn't found
                // there.
                if (className.contains(packageName)) {
                    className = className.substring(className.lastIndexOf(".") + 1);
                    classes.add(className);
                }
            }
        } catch(Exception e) {
                e.printStackTrace();
        } finally {
            // Closed in finally so the dex file is released whether or not the scan succeeded.
            if (df != null) {
                try {
                    df.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return classes.toArray(new String[classes.size()]);
    }

    /**
     * An Integer id is turned into its decimal text, and a null id looks up the key "null".
     */
    public BaseFunction getFunction(Integer id){
        return functions.get(""+id);
    }
    public BaseFunction getFunction(String id){
        return functions.get(id);
    }

    public void registerFunction(Integer id, BaseFunction f){
        // A later registration with the same id replaces the earlier one, so the scan order
        // decides which function is kept.
        functions.put(""+id, f);
    }
    public void registerFunction(String id, BaseFunction f){
        functions.put(id, f);
    }
}
