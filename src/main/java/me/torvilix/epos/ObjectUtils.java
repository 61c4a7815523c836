/*
 * Copies objects either by a Java serialization round trip or by reflectively assigning same-named
 * declared fields, and saves or loads one serialized object to or from a file. The in-memory
 * copies return null on failure, the field copies skip fields they cannot match or assign, and the
 * file helpers pass exceptions to the caller.
 */
package me.torvilix.epos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

public class ObjectUtils {

    /**
     * Writes the object to a byte array and reads it back as a new object graph; every object
     * reached must be Serializable, transient fields come back at their defaults, and any failure
     * yields null.
     */
    public static Object deepClone(Object object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            return ois.readObject();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Same round trip as deepClone, with an explicit flush before reading; streams are closed in
     * finally and errors while closing are ignored.
     */
    public static Object makeDeepCopy(Object orig)
    {
        Object obj = null;
        ObjectOutputStream out = null;
        ObjectInputStream in = null;
        try {
            // Write the object out to a byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(orig);
            out.flush();

            // Make an input stream from the byte array and read
            // a copy of the object back in.
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            in = new ObjectInputStream(bis);
            obj = in.readObject();
        }
        catch(Exception e)
        {
            // copy failed, null is returned
        }
        finally {
            try {
                out.close();
                in.close();
            }
            catch (Exception ex)
            {
            }
        }
        return obj;

    }

    /**
     * Copy properties from one object to another.
     * This uses reflection and does it only for Fields but not for methods.
     *
     * @param	source
     * 			File
     * @param	target
     * 			Object
     */
    public static void fileCopy(File source, Object target)
    {
        // Fields are those declared on the source's own class, matched by name against fields
        // declared directly on the target's class, not inherited ones; names the target lacks are
        // skipped.
        Field fromField[] = source.getClass().getDeclaredFields();
        Field toField[] = source.getClass().getDeclaredFields();
        if(fromField!=null)
            for (int i = 0; i < fromField.length; i++) {
                try
                {
                    Field toField2 = target.getClass().getDeclaredField(fromField[i].getName());
                    // Making both fields accessible lets private fields be read and written.
                    fromField[i].setAccessible(true);
                    toField2.setAccessible(true);
                    // Vector values are printed to standard output before being copied.
                    if(fromField[i].get(source) instanceof Vector ){
                        System.out.println(fromField[i].toString()+" = "+fromField[i].get(source));
                    }
                    if (toField2 != null) {
                        toField2.set(target, fromField[i].get(source));
                    }
                }

                catch (IllegalAccessException | NoSuchFieldException | IllegalArgumentException e)
                {
                }
            }
    }

    public static void fieldCopy(Object source, Object target)
    {
        Field fromField[] = source.getClass().getDeclaredFields();
        Field toField[] = source.getClass().getDeclaredFields();
        if(fromField!=null)
            for (int i = 0; i < fromField.length; i++) {
                try
                {
                    // Same name matching as fileCopy, but without setAccessible, so fields this
                    // class may not access raise IllegalAccessException, which is printed and that
                    // field skipped.
                    Field toField2 = target.getClass().getDeclaredField(fromField[i].getName());
                    if(fromField[i].get(source) instanceof java.util.Vector ){
                        System.out.println(fromField[i].toString()+" = "+fromField[i].get(source));
                    }
                    if (toField2 != null) {
                        toField2.set(target, fromField[i].get(source));
                    }
                }
                catch (IllegalAccessException e)
                {
                    System.out.println("ObjectUtil "+ e.getMessage());
                }
                catch (NoSuchFieldException e)
                {
                    System.out.println("ObjectUtil "+ e.getMessage());
                }
                catch (IllegalArgumentException e)
                {
                    System.out.println("ObjectUtil "+ e.getMessage());
                }
            }
    }

    public static void restrictFieldCopy(Object source, Object target)
    {
        Field fromField[] = source.getClass().getDeclaredFields();
        Field toField[] = source.getClass().getDeclaredFields();
        if(fromField!=null)
            for (int i = 0; i < fromField.length; i++) {
                try
                {
                    Field toField2 = target.getClass().getDeclaredField(fromField[i].getName());
                    // Fields holding a Vector or any other List are left unchanged on the target,
                    // so only non-list values are copied; errors are ignored silently.
                    if (fromField[i].get(source) instanceof java.util.Vector) {
                        continue;
                    }
                    if (fromField[i].get(source) instanceof java.util.List) {
                        continue;
                    }
                    if (toField2 != null) {
                        toField2.set(target, fromField[i].get(source));
                    }
                }

                catch (IllegalAccessException | NoSuchFieldException | IllegalArgumentException e)
                {
                }
            }
    }

    public static void markLastUpdate(Object obj) {
    }

    public static void saveObject(File f, Object obj) throws Exception {
        // createNewFile does nothing if the file exists, and the FileOutputStream then replaces
        // its contents; exceptions reach the caller.
        f.createNewFile();
        FileOutputStream fos = new FileOutputStream(f);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(obj);
        oos.close();
    }

    /**
     * Reads back one object written by saveObject; the caller casts the result, and any I/O or
     * class error propagates.
     */
    public static Object getObject(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        ObjectInputStream ois = new ObjectInputStream(fis);
        Object o = ois.readObject();
        ois.close();
        return o;
    }
}
