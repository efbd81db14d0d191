/*
 * Saves and loads the app's state in its private files using Java object serialization: the
 * catalog list, a backup copy of it, and the chosen Locale. The shared state is the list returned
 * by App.catalogs(). saveCatalogToDisk updates one entry in that list and then writes the whole
 * list through writeCatalogsToDisk. The loaders clear and refill the list from the main file, and
 * copy the backup into it after an IOException. getCatalogsFromDisk loads on its own thread and
 * reports the result on the UI thread. The class also runs case-insensitive searches and collects
 * favorites from the same list.
 */
package se.bradavo.fovea.connection;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.actionbarsherlock.app.SherlockListFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import se.bradavo.fovea.App;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.model.AssociatedImage;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.Grade;
import se.bradavo.fovea.model.School;
import se.bradavo.fovea.model.Student;
import se.bradavo.fovea.util.ACUtils;

public class PixyDataStorage {

    /**
     * File names in the app's private storage. The catalogs and backupcatalogs files hold a
     * serialized ArrayList<Catalog>, and the locale file holds a serialized Locale.
     */
    private final static String FILENAME_CATALOGS = "catalogs";
    private final static String FILENAME_BACKUPCATALOGS = "backupcatalogs";
    private final static String FILENAME_FAVORITES = "favorites";
    private final static String FILENAME_LOCALE = "locale";
    private final static String FILENAME_DOWNLOADED_IMAGES_LEFT = "imagesLeft";

    /**
     * Created by the first getInstance call. Only the instance methods getCatalogWithId and
     * getFavorites are reached through it.
     */
    public static PixyDataStorage pixyDataStorage;

    /**
     * Set or refilled only by getBackupCatalogsFromDisk, and null until a backup read succeeds. If
     * it already exists, it is cleared before readObject runs, so a failed read leaves it empty
     * instead of stale.
     */
    public static ArrayList<Catalog> backupCatalogs;

    static Object lock = new Object();

    /**
     * Guard that makes writeCatalogsToDisk skip a write while another is in progress. It is a
     * plain static field, not volatile or synchronized, so two threads can both see false and
     * write together. It is reset when the write ends, whether it succeeded or failed.
     */
    public static boolean writingCatalogs = false;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PixyDataStorage getInstance()
    {
        if (pixyDataStorage == null)
            pixyDataStorage = new PixyDataStorage();

        return pixyDataStorage;
    }

    /**
     * MODE_PRIVATE replaces any earlier locale file. Every exception is printed and swallowed, so
     * the caller cannot tell whether the write succeeded.
     */
    public static void saveLanguageToDisk(Context context, Locale language)
    {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try
        {
            fileOutputStream = context.openFileOutput(FILENAME_LOCALE, Context.MODE_PRIVATE);

            try
            {
                objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(language);
                objectOutputStream.close();
                System.out.println("objectOutputStream closed from try");
                fileOutputStream.close();
                System.out.println("fileOutputStream closed from try");
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the locale file does not exist yet or cannot be deserialized, so callers
     * must handle a missing language.
     */
    public static Locale getLanguageFromDisk(Context context)
    {
        Locale language = null;

        FileInputStream fileInputStream = null;
        try
        {
            fileInputStream = context.openFileInput(FILENAME_LOCALE);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        if (fileInputStream != null)
        {
            try
            {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                language = (Locale) objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
            }
            catch (StreamCorruptedException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return language;
    }

    /**
     * Builds the new order on a clone and then swaps it into App.catalogs() with one clear/addAll.
     * For example, saving "a" into [x, a, y] removes index 1 and reinserts at 1, giving [x, a',
     * y]; an id that matches nothing is appended. The in-memory list is updated even when
     * writeCatalogsToDisk returns false because another write is running.
     */
    public static boolean saveCatalogToDisk(Context context, Catalog catalog)
    {

        ArrayList<Catalog> tempCatalogs = (ArrayList<Catalog>) App.catalogs().clone();

        int catalogIndex = -1;
        // The index steps back after a removal, so the element that shifts into slot i is checked
        // too. With ids [a, A, b] and catalog "a", both are removed. The last match removed decides
        // the insert position.
        for (int i = 0; i < tempCatalogs.size(); i++)
        {
            if (catalog.getId().equalsIgnoreCase(tempCatalogs.get(i).getId()))
            {
                tempCatalogs.remove(i);
                catalogIndex = i--;
            }
        }

        // With [a, A, b] and catalog "a", the first removal at 0 sets i back to -1. The loop then
        // checks index 0 again and removes "A" there, leaving catalogIndex 0, so the result is
        // [a', b].
        if (catalogIndex >= 0)
        {
            tempCatalogs.add(catalogIndex, catalog);
        }
        else
        {
            tempCatalogs.add(catalog);
        }

        App.catalogs().clear();
        App.catalogs().addAll(tempCatalogs);

        return writeCatalogsToDisk(context, tempCatalogs);
    }

    /**
     * Removes only the first case-insensitive match, and only from memory; nothing is written to
     * disk. The break right after remove keeps the for-each from stepping on, which would throw
     * ConcurrentModificationException.
     */
    public static boolean removeCatalogWithId(String catalogId)
    {
        // This is probably not threadsafe

        boolean removedCatalog = false;

        for (Catalog catalog : App.catalogs())
        {
            if (catalogId.equalsIgnoreCase(catalog.getId()))
            {
                App.catalogs().remove(catalog);
                removedCatalog = true;
                break;
            }
        }

        return removedCatalog;
    }

    /**
     * Returns true only after a complete write, and false if a write is already in progress or an
     * exception occurs. A Catalog graph that is not fully Serializable throws
     * NotSerializableException, an IOException, so the method returns false.
     */
    public static boolean writeCatalogsToDisk(Context context, ArrayList<Catalog> tempCatalogs)
    {
        if (!writingCatalogs){
        // ArrayList.clone is shallow: the list object is new, but the Catalog objects are the ones
        // the caller holds.
        ArrayList<Catalog> clone = (ArrayList<Catalog>) tempCatalogs.clone();
        writingCatalogs = true;
        boolean returnSuccess = false;

        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try
        {
            // Opening with MODE_PRIVATE truncates the old file. A write that fails partway leaves
            // a partial file, which the loaders later hit as an IOException and replace with the
            // backup.
            fileOutputStream = context.openFileOutput(FILENAME_CATALOGS, Context.MODE_PRIVATE);
            try
            {
                objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(clone);
                objectOutputStream.close();
                fileOutputStream.close();
                System.out.println("WROTE CATALOG!: " + clone);
                returnSuccess = true;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally{
                // The return inside finally runs on success only, after a second close of the
                // already-closed streams, and clears the busy flag. On failure control falls
                // through to the end of the method, which clears it.
                if (returnSuccess){
                    try
                    {
                        if (objectOutputStream != null)
                            objectOutputStream.close();
                        if (fileOutputStream != null)
                            fileOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    writingCatalogs = false;
                    return true;
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        finally{
            // This also runs after the inner finally returns on success, so the closes and the
            // return true happen a second time. If openFileOutput fails, returnSuccess is false
            // here and the reset after this block clears the flag.
            if (returnSuccess){
                try
                {
                    if (objectOutputStream != null)
                        objectOutputStream.close();
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                writingCatalogs = false;
                return true;
            }
        }

        // Reached only on failure, after either catch printed its exception.
        writingCatalogs = false;
        return returnSuccess;
        }
        // Taken when a write is already running: nothing is written, and the caller's list does
        // not reach disk.
        return false;
    }

    /**
     * Writes the list to the backup file the same way writeCatalogsToDisk writes the main file,
     * but without the writingCatalogs guard, so calls are never skipped. Returns true only after a
     * complete write.
     */
    public static boolean writeBackupCatalogsToDisk(Context context, ArrayList<Catalog> tempCatalogs)
    {
        ArrayList<Catalog> clone = (ArrayList<Catalog>) tempCatalogs.clone();


        boolean returnSuccess = false;

        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try
        {
            fileOutputStream = context.openFileOutput(FILENAME_BACKUPCATALOGS, Context.MODE_PRIVATE);
            try
            {
                objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(clone);
                objectOutputStream.close();
                fileOutputStream.close();
                System.out.println("WROTE BACKUPCATALOG!: " + clone);
                returnSuccess = true;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally{
                if (returnSuccess){
                    try
                    {
                        if (objectOutputStream != null)
                            objectOutputStream.close();
                        if (fileOutputStream != null)
                            fileOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }


                    return true;
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        finally{
            if (returnSuccess){
                try
                {
                    if (objectOutputStream != null)
                        objectOutputStream.close();
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                return true;
            }
        }

        return returnSuccess;
    }

    /**
     * This method checks the catalogs for wrongly downloaded images
     * For images with non-ASCII names it checks whether the file is a JSON error response
     * and, if so, queues the image and its thumbnail for redownloading
     */
     public static void checkIfCatalogsImagesIsFaulty()
    {
        for (Catalog catalog : (ArrayList<Catalog>) App.catalogs().clone())
        {

            ArrayList<HashMap<String, Object>> imageParametersArrayList = new ArrayList();

            for (School school : catalog.getSchools())
            {
                for (Grade grade : school.getGrades())
                {
                    String imageName = grade.getImageName();
                    String imageFilePath = grade.getImageFilePath();
                    String imageThumbFilePath = grade.getImageThumbnailFilePath();

                    try
                    {
                        // The UTF-8 byte count differs from the char count only when the name has
                        // a non-ASCII character. For example, "å.jpg" has 5 chars but 6 bytes.
                        // Pure-ASCII names never cause a file read.
                        if (imageName.getBytes("utf-8").length != imageName.length())
                        {

                            File imageFile = new File(imageFilePath);
                            // If the image file is missing, FileNotFoundException skips this grade
                            // and the loop moves on to the next one.
                            FileInputStream fileInputStream = new FileInputStream(imageFile);

                            String fileContent = ACUtils.makeStringFromStream(fileInputStream);

                            // Real image data is not valid JSON, and a JSON object without
                            // "status" fails in getString. Both throw JSONException, which is
                            // caught silently, so only a parsed object whose status is exactly
                            // "error" gets queued.
                            JSONObject jsonObject = new JSONObject(fileContent);
                            String status = jsonObject.getString("status");

                            if (status.equals("error"))
                            {
                                Log.d("PixyDataStorage", "Redownloading faulty file: " + imageName);

                                // Prepare for redownloading the file

                                HashMap<String, Object> imageParameters = new HashMap<String, Object>();
                                imageParameters.put("name", imageName);
                                imageParameters.put("size", MainActivity.screenDensity);
                                imageParameters.put("filePath", imageFilePath);

                                imageParametersArrayList.add(imageParameters);

                                // The shallow clone keeps "name" and overrides "filePath" and
                                // "size". Each faulty grade therefore adds two entries: the full
                                // image at screen density and the thumbnail at "thumbnail-" plus
                                // the thumbnail density.
                                HashMap<String, Object> thumbnailParameters = (HashMap<String, Object>) imageParameters.clone();
                                thumbnailParameters.put("filePath", imageThumbFilePath);
                                thumbnailParameters.put("size", "thumbnail-" + MainActivity.screenDensityThumbnail);

                                imageParametersArrayList.add(thumbnailParameters);
                            }
                        }
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (JSONException e)
                    {

                    }
                }
            }
            // Only catalogs with at least one faulty image are marked unloaded and saved. Saving
            // goes through saveCatalogToDisk, which refills App.catalogs(), so the loop runs over
            // a copy of that list.
            if (imageParametersArrayList.size() > 0)
            {
                catalog.downloadedimageParametersArrayList = imageParametersArrayList;
                catalog.setLoaded(false);
                PixyDataStorage.saveCatalogToDisk(App.getInstance().getApplicationContext(), catalog);
            }
        }
    }

    /**
     * Loads on a new thread and posts didLoadCatalogsFromDisk or failedToLoadCatalogsFromDisk to
     * the UI thread. A missing main file or a ClassNotFoundException reports failure without
     * trying the backup. An IOException reports the result of the backup read.
     */
    public static void getCatalogsFromDisk(final GetCatalogsFromDiskInterface callback, final Context context)
    {
        Thread getCatalogsFromDiskThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Waits 500 ms before reading. An interrupt only ends the wait early.
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }




                FileInputStream fileInputStream = null;
                try
                {
                    fileInputStream = context.openFileInput(FILENAME_CATALOGS);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }

                boolean madeIt = false;

                if (fileInputStream != null)
                {
                    try
                    {
                        ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                        // A bad stream header fails in the ObjectInputStream constructor, before
                        // this clear, so the list stays untouched. A failure inside readObject
                        // comes after the clear and leaves the list empty unless the backup
                        // refills it.
                        App.catalogs().clear();
                        App.catalogs().addAll((ArrayList<Catalog>) objectInputStream.readObject());

                        objectInputStream.close();
                        fileInputStream.close();

                        madeIt = true;


                    }
                    catch (IOException e)
                    {

                        // Success here reflects only the backup read. A corrupted file
                        // (StreamCorruptedException) falls back here as any other read error does.
                        madeIt = getBackupCatalogsFromDisk(context);
                        Log.d("", "IOEXCEPTION: " + backupCatalogs);
                        if (backupCatalogs != null){
                            App.catalogs().clear();
                            App.catalogs().addAll(backupCatalogs);
                        }


                        e.printStackTrace();
                    }
                    catch (ClassNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }

                // With a null callback the list is still loaded, but nobody is notified.
                if (callback != null)
                {
                    if (madeIt)
                    {
                        // Delivered only when the callback is an Activity or a
                        // SherlockListFragment that is attached to one; any other callback never
                        // hears the result.
                        postRunnableToUiThread(callback, new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                callback.didLoadCatalogsFromDisk();
                            }

                        });

                    }
                    else
                    {



                        postRunnableToUiThread(callback, new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                callback.failedToLoadCatalogsFromDisk();
                            }

                        });
                    }

                }
        }
    });
       getCatalogsFromDiskThread.start();
    }

    /**
     * Does the same read and backup fallback as getCatalogsFromDisk, but on the calling thread,
     * with no delay and no result reported. If the main file is missing, App.catalogs() stays as
     * it was.
     */
    public static void getCatalogsFromDiskNoThread(Context context){

        FileInputStream fileInputStream = null;
        try
        {
            fileInputStream = context.openFileInput(FILENAME_CATALOGS);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        if (fileInputStream != null)
        {
            try
            {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                App.catalogs().clear();
                App.catalogs().addAll((ArrayList<Catalog>) objectInputStream.readObject());

                objectInputStream.close();
                fileInputStream.close();


            }
            catch (IOException e)
            {

                // A corrupted file falls back to the backup as any other read error does.
                getBackupCatalogsFromDisk(context);
                Log.d("", "IOEXCEPTION: " + backupCatalogs);
                if (backupCatalogs != null){
                    App.catalogs().clear();
                    App.catalogs().addAll(backupCatalogs);
                }


                e.printStackTrace();
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the backup file into the static backupCatalogs and returns true only when readObject
     * and both closes complete. A missing backup file returns false.
     */
    public static boolean getBackupCatalogsFromDisk(Context context)
    {
        FileInputStream fileInputStream = null;
        try
        {
            fileInputStream = context.openFileInput(FILENAME_BACKUPCATALOGS);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        boolean returnSuccess = false;

        if (fileInputStream != null)
        {
            try
            {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                // Refilling the existing list keeps any references to it valid. Because it is
                // cleared first, a readObject failure here leaves it empty, and the loaders then
                // copy that empty list into App.catalogs().
                if (backupCatalogs != null){
                    backupCatalogs.clear();
                    backupCatalogs.addAll((ArrayList<Catalog>) objectInputStream.readObject());
                }
                else{
                    backupCatalogs = (ArrayList<Catalog>) objectInputStream.readObject();
                }


                objectInputStream.close();
                fileInputStream.close();

                returnSuccess = true;


            }
            catch (StreamCorruptedException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {

                e.printStackTrace();
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return returnSuccess;
    }

    /**
     * Creates a "Pixy" directory under the external storage root on first use. The result of mkdir
     * is not checked, so the path is returned even if the directory could not be created.
     */
    public static String localStoragePathForImages()
    {
        File imageLocalDirectory = new File(Environment.getExternalStorageDirectory().toString(), "Pixy");

        if (!imageLocalDirectory.exists())
        {
            imageLocalDirectory.mkdir();
        }

        String localStorageAbsolutePath = imageLocalDirectory.getAbsolutePath();

        return localStorageAbsolutePath;
    }

    /**
     * Keys are the matched School, Grade or Student objects. Bundles carry the catalog id and list
     * positions; school matches have no schoolPosition. A student matches by name whether or not
     * the grade matched too. A null search string fails inside Pattern.quote.
     */
    public static HashMap<Object, Bundle> searchCatalogsForString(Context context, String searchString)
    {
        HashMap<Object, Bundle> objectsFound = new HashMap<Object, Bundle>();

        for (Catalog catalog : App.catalogs())
        {

            ArrayList<School> schools = catalog.getSchools();

            if (schools == null)
                continue;

            for (int i = 0; i < schools.size(); i++)
            {
                School school = schools.get(i);

                // A matching school is stored without a containsKey check, so a later match on an
                // equal key replaces its bundle.
                if (school.getTitle() != null && compareStrings(searchString, school.getTitle()))
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("catalogId", catalog.getId());
                    bundle.putInt("position", i);

                    objectsFound.put(school, bundle);
                }


                ArrayList<Grade> grades = school.getGrades();

                if (grades == null)
                    continue;


                for (int j = 0; j < grades.size(); j++)
                {
                    Grade grade = grades.get(j);

                    if (grade.getTitle() != null && compareStrings(searchString, grade.getTitle()))
                    {
                        // An equal Grade key that is already present keeps the bundle from its
                        // first match. Equality follows Grade's equals and hashCode.
                        if (!objectsFound.containsKey(grade))
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("catalogId", catalog.getId());
                            bundle.putInt("schoolPosition", i);
                            bundle.putInt("position", j);

                            objectsFound.put(grade, bundle);
                        }
                    }

                    // Every named student list of the grade is searched, in the LinkedHashMap's
                    // insertion order.
                    LinkedHashMap<String, ArrayList<Student>> studentLists = grade.getStudentLists();


                    if (studentLists == null)
                        continue;


                    for (String listName : studentLists.keySet())
                    {

                        ArrayList<Student> students = studentLists.get(listName);

                        if (students == null)
                            continue;

                        for (Student student : students)
                        {
                            if (student.getName() != null && compareStrings(searchString, student.getName()))
                            {
                                if (!objectsFound.containsKey(student))
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("catalogId", catalog.getId());
                                    bundle.putInt("schoolPosition", i);
                                    // "position" here is the grade's index, not the student's. A
                                    // student in school 2, grade 0 gets schoolPosition 2 and
                                    // position 0.
                                    bundle.putInt("position", j);

                                    objectsFound.put(student, bundle);
                                }

                            }
                        }
                    }
                }

            }
        }

        return objectsFound;

    }

    /**
     * Follows the same matching and bundle rules as searchCatalogsForString, but for one catalog.
     * It nests null checks where that method uses continue, and the results are the same.
     */
    public static HashMap<Object, Bundle> searchSingleCatalog(Context context, Catalog catalog, String searchString)
    {

        HashMap<Object, Bundle> objectsFound = new HashMap<Object, Bundle>();


        ArrayList<School> schools = catalog.getSchools();

        if (schools != null)
        {


            for (int i = 0; i < schools.size(); i++)
            {
                School school = schools.get(i);

                if (school.getTitle() != null && compareStrings(searchString, school.getTitle()))
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("catalogId", catalog.getId());
                    bundle.putInt("position", i);

                    objectsFound.put(school, bundle);
                }


                ArrayList<Grade> grades = school.getGrades();


                if (grades != null)
                {

                    for (int j = 0; j < grades.size(); j++)
                    {
                        Grade grade = grades.get(j);


                        if (grade.getTitle() != null && compareStrings(searchString, grade.getTitle()))
                        {
                            if (!objectsFound.containsKey(grade))
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("catalogId", catalog.getId());
                                bundle.putInt("schoolPosition", i);
                                bundle.putInt("position", j);

                                objectsFound.put(grade, bundle);
                            }
                        }

                        LinkedHashMap<String, ArrayList<Student>> studentLists = grade.getStudentLists();


                        if (studentLists != null)
                        {

                            for (String listName : studentLists.keySet())
                            {

                                ArrayList<Student> students = studentLists.get(listName);

                                if (students != null)
                                {

                                    for (Student student : students)
                                    {
                                        if (student.getName() != null && compareStrings(searchString, student.getName()))
                                        {
                                            if (!objectsFound.containsKey(student))
                                            {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("catalogId", catalog.getId());
                                                bundle.putInt("schoolPosition", i);
                                                bundle.putInt("position", j);

                                                objectsFound.put(student, bundle);
                                            }

                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }


        return objectsFound;

    }

    /**
     * Pattern.quote makes the search literal: "a.b" matches only "a.b", not "axb". Without
     * UNICODE_CASE, CASE_INSENSITIVE folds only ASCII, so "Å" does not match "å". find() matches
     * anywhere in the text, not only the whole string.
     */
    private static boolean compareStrings(String searchString, String stringToCompare)
    {
        Pattern pattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(stringToCompare);

        return matcher.find();
    }

    /**
     * Uses case-sensitive equals, unlike the equalsIgnoreCase in saveCatalogToDisk and
     * removeCatalogWithId, so "a" does not find a catalog stored as "A". Returns the first match,
     * or null.
     */
    public Catalog getCatalogWithId(String catalogId)
    {
        for (Catalog catalog : App.catalogs())
        {
            if (catalog.getId().equals(catalogId))
            {
                return catalog;
            }
        }

        return null;
    }

    /**
     * Returns a mixed list of Grade and AssociatedImage objects in catalog and school order.
     * Within each school, favorite grades come before favorite images. A school with null grades
     * still adds its images.
     */
    public ArrayList<Object> getFavorites()
    {
        ArrayList<Object> favorites = new ArrayList<Object>();

        for (Catalog catalog : App.catalogs())
        {
            ArrayList<School> schools = catalog.getSchools();

            if (schools == null)
                continue;

            for (School school : schools)
            {
                ArrayList<Grade> grades = school.getGrades();

                if (grades != null)
                {
                    for (Grade grade : grades)
                    {
                        if (grade.isFavorite())
                        {
                            favorites.add(grade);
                        }
                    }
                }

                ArrayList<AssociatedImage> associatedImages = school.getAssociatedImages();

                if (associatedImages == null)
                    continue;

                for (AssociatedImage associatedImage : associatedImages)
                {
                    if (associatedImage.isFavorite())
                    {
                        favorites.add(associatedImage);
                    }
                }

            }
        }

        return favorites;
    }

    /**
     * Only an Activity or an attached SherlockListFragment can run the runnable. A detached
     * fragment, or a caller of any other type, drops it silently.
     */
    private static void postRunnableToUiThread(Object caller, Runnable runnable)
    {
        if (caller instanceof Activity)
        {
            ((Activity) caller).runOnUiThread(runnable);
        }
        else
        {
            if (caller instanceof SherlockListFragment)
            {
                Activity sherlockActivity = ((SherlockListFragment)caller).getActivity();

                if (sherlockActivity != null)
                {
                    sherlockActivity.runOnUiThread(runnable);
                }

            }
        }


    }


}
