/*
 * Mirrors the external-storage audio playlists as .pla paths and reports them to the native MTP
 * layer through MTPJNIInterface. setContext takes a snapshot: it records each playlist's row ID
 * and data path in the static map, creates empty .pla files for those under a Playlists folder,
 * and registers an observer on the playlists URI. Each later onChange compares the live row count
 * with mCount to choose between deletion, rename and addition. It then updates map and calls
 * sendPlaRemoved or sendPlaAdded. Because map, mCount, cr and mtpJniInterface are static, the
 * singleton and the registered observer share this state.
 */
package com.android.MtpApplication;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.mtp.MTPJNIInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MtpPlaylistObserver extends ContentObserver 
{
    /**
     * Used only to build the singleton below; change callbacks arrive on the observer registered
     * with observerHandler.
     */
    static Handler instanceHandler = new Handler();
    static ContentResolver cr = null;
    /**
     * Playlist count from the last snapshot, compared with the live count to pick a branch in
     * onChange.
     */
    static int mCount = 0;
    /**
     * Maps a boxed row ID to the playlist path last recorded. LinkedHashMap iterates in insertion
     * order.
     */
    static LinkedHashMap map = new LinkedHashMap();
    static Context mContext=null;
    static MTPJNIInterface mtpJniInterface=null;
    private static MtpPlaylistObserver mtpPlaylistObserver = new MtpPlaylistObserver(instanceHandler);
    Handler observerHandler = new Handler();
    boolean mFirstTime = false;
    MtpPlaylistObserver plaObserver=null;
    int mRowId = 0;
    String mPath=null;

    public MtpPlaylistObserver(Handler handler)
    {
    super(handler);
    }
    public static synchronized MtpPlaylistObserver getInstance()
    {


    return mtpPlaylistObserver;
    }

    /**
     * Call order matters: cr must be set before CreatePlaFiles queries it, and the snapshot is
     * taken before the observer is registered, so the first onChange compares against a filled
     * map.
     */
    public void setContext(Context context)
    {
       Log.e("MTPPlaObsrvr","inside setContext()");
       mContext=context;
       cr = mContext.getContentResolver();
       CreatePlaFiles();
       registerContentObserver();
       mtpJniInterface=MTPJNIInterface.getInstance();
    }

    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        Log.e("MTPPlaObsrvr", "On change is called."+selfChange);

        Uri uri 	=MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Log.e("MTPPlaObsrvr", "URI of the playlist"+uri.toString());
        if(cr == null)        
        {
            Log.e("MTPPlaObsrvr", "Content resolver is null");
            if(mContext==null)
               Log.e("MTPPlaObsrvr", "mContext is also null");
            else
               cr = mContext.getContentResolver();
        }
        else
            Log.e("MTPPlaObsrvr", "Content resolver is not null");

        Cursor  cur = cr.query(uri, null,null,null,null);

        if(cur == null)
        {
            Log.e("MTPPlaObsrvr", "Cursor cur is null");
        }
        else
        {
           int count = cur.getCount();
           Log.e("MTPPlaObsrvr", "Count"+count+"mCount"+mCount);
           try
           {
           // The branch depends on the count alone: fewer rows means a deletion, equal rows a
           // rename, more rows an addition. Several edits between two callbacks show up only as
           // their net change in count.
           if (count < mCount)
           {
               Log.e("MTPPlaObsrvr", "Case is for deletion. Count before deletion"+mCount);
               Log.e("MTPPlaObsrvr", "Actual count"+count);
               // mCount is updated before the array is sized, so dbEntries holds exactly the
               // current rows.
               mCount=cur.getCount();
               cur.moveToFirst();

               int[] dbEntries = new int[mCount];
               int i=0;
               Log.e("MTPPlaObsrvr", "size of the integer array"+dbEntries.length);
               for(i=0;i<mCount;i++)
               {
                   mRowId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Playlists._ID));
                   dbEntries[i] = mRowId;
                   cur.moveToNext();
               }
               Set set = map.entrySet();
               Iterator iter = set.iterator();
               while (iter.hasNext())
               {
                   boolean found = false;
                   Map.Entry entry = (Map.Entry)iter.next();
                   Object hashKey = entry.getKey();
                   String hashValue =(String)entry.getValue();

                   for(i=0;i<mCount;i++)
                   {
                       Log.e("MTPPlaObsrvr", "inside for loop"+dbEntries[i]);
                       // Both sides are Integers, so equals compares row IDs by value. Example:
                       // map keys 4, 7 and 9 against current IDs 4 and 9 leave 7 unmatched, so its
                       // entry is removed and its path is reported.
                       if(hashKey.equals(dbEntries[i]))
                       {
                           found = true;
                           break;
                       }
                   }
                   if(!found)
                   {
                       // Removing through the iterator keeps the iteration valid while the entry
                       // is dropped.
                       iter.remove();
                       String playlist_dir=hashValue;
                       // The native layer gets a path ending in .pla; a stored data path without
                       // .pla has it appended.
                       if (!playlist_dir.contains(".pla"))
                       {
                          playlist_dir = playlist_dir.concat(".pla");
                       }
                       else
                       {
                           Log.e("MTPPlaObsrvr", "In Delete playlistname already contains pla ");
                       }
                       mtpJniInterface.sendPlaRemoved(playlist_dir);
                       Log.e("MTPPlaObsrvr", "Playlist is deleted.");
                   }
               }
           } 
           else if (count <= mCount)
           {
               Log.e("MTPPlaObsrvr", "Neither deleted nor added. Could be rename");
               int i=0;
               HashMap dbNames =new HashMap();
               cur.moveToFirst();
               for(i=0; i<mCount; i++)
               {
                  mRowId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Playlists._ID));
                  mPath =cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                  dbNames.put(mRowId,mPath);
                  cur.moveToNext();
               }
               Set set = map.entrySet();
               Iterator iter = set.iterator();
               while (iter.hasNext())
               {
                 Map.Entry entry = (Map.Entry)iter.next();
                 Object hashKey = entry.getKey();
                 String hashValue =(String)entry.getValue();

                 String dbName =(String)dbNames.get(hashKey);
                 // A stored path that still contains the current name counts as unchanged; any
                 // other path is treated as a rename.
                 if(hashValue.contains(dbName))
                 {
                     Log.e("MTPPlaObsrvr", "It is not renamed");
		 } 
                 else
                 {
                     Log.e("MTPPlaObsrvr", "The DB is renamed.");
                     if (!hashValue.contains("/Playlists/"))
                     {
                         // Playlists outside a Playlists folder keep their directory. Example:
                         // stored /storage/sdcard0/Music/Old.m3u with the new name Trip becomes
                         // /storage/sdcard0/Music/Trip.pla.
                         String playlist_dir=hashValue.substring(0,hashValue.lastIndexOf("/"))+"/";
                         String playlist_path = playlist_dir.concat(dbName);
                         playlist_path = playlist_path.concat(".pla");
                         Log.e("MTPPlaObsrvr", "Rename 2nd case playlist_dir");
                         // The old path is reported as removed before the new one is added. map is
                         // updated in between, so later callbacks compare against the new path.
                         mtpJniInterface.sendPlaRemoved(hashValue); 
                         map.put(hashKey,playlist_path);
                         mtpJniInterface.sendPlaAdded(playlist_path);
                     } 
                     else 
                     {
                         String playlist_dir="/storage/sdcard0/Playlists";
                         String playlist_path = playlist_dir.concat("/");
                         playlist_path = playlist_path.concat(dbName);
                         playlist_path = playlist_path.concat(".pla");
                         Log.e("MTPPlaObsrvr", "Rename case");
                         mtpJniInterface.sendPlaRemoved(hashValue.contains(".pla") ? hashValue : hashValue.concat(".pla"));
                         map.put(hashKey,playlist_path);
                         mtpJniInterface.sendPlaAdded(playlist_path);
                     }
                     // Only the first renamed entry is handled per callback.
                     break;
                 }//else
             }//while(iter.hasNext())
             dbNames.clear();
           } 
          else
           {
               // The new playlist is taken to be the last row of the unsorted query, and mCount
               // becomes the new total.
               mCount=cur.getCount();
               Log.e("MTPPlaObsrvr", "Case is for adding the playlist"+mCount);
               cur.moveToLast();
               String name = cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.NAME));
               String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.DATA));
               // Names containing any of / \ : * ? " < > | are not reported; CreatePlaFiles
               // rejects the same set.
               if(name.contains("/") || name.contains("\\") || name.contains(":") || name.contains("*") || name.contains("?") || name.contains("\"") || name.contains("<") || name.contains(">") || name.contains("|"))
               {
                   Log.e("MTPPlaObsrvr", "playlist file name is having special character so not sending sendPlaAdded");
               }
               else if (path.contains("/Playlists/"))
               {
                   Log.e("MTPPlaObsrvr", "Playlist  path contains Playlist so creating it.");
                   createPla(name);
               }
               else
               {
                   Log.e("MTPPlaObsrvr", "Playlist  path contains Music folder so descarding it.");
               }
               // The row goes into map even when its name was skipped, so a later deletion or
               // rename of it is still detected.
               int rowid = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Playlists._ID));
               Log.e("MTPPlaObsrvr", "In Creation Row ID is"+rowid);
               map.put(rowid,path);
           }
          } catch(Exception e) {
               // A failure in any branch, such as a missing column or a null name, is printed, and
               // the cursor is still closed below.
               e.printStackTrace();
          }
          cur.close();
        }

    }

    void CreatePlaFiles()
    {
    
        Uri uri 	=MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor cur     = cr.query(uri, null,null,null,null);
        if(cur == null)
        {
            Log.e("MTPPlaObsrvr", "Cursor is null");
        }
        else
        {
            // mCount counts every row, including the ones skipped below, so it matches the raw
            // count that onChange compares against.
            mCount = cur.getCount();
            Log.e("MTPPlaObsrvr", "playlist count is"+mCount);
            // Fixed target folder for .pla files. mkdir creates only the last path element, so the
            // parent must already exist.
            String playlist_dir="/storage/sdcard0/Playlists";
            int i=0;
            cur.moveToFirst();

            File plaDir = new File(playlist_dir);
            // Create the directory. If not created before.
            if(!plaDir.exists()) {
                 plaDir.mkdir();
            }

            for(i=0;i<mCount;i++)
            {
               String playlist_name = cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.NAME));
               // Rows with these characters are neither written as files nor recorded in map, so
               // onChange never reports their deletion or rename.
               if(playlist_name.contains("/") || playlist_name.contains("\\") || playlist_name.contains(":") || playlist_name.contains("*") || playlist_name.contains("?") || playlist_name.contains("\"") || playlist_name.contains("<") || playlist_name.contains(">") || playlist_name.contains("|"))
               {
                   Log.e("MTPPlaObsrvr", "playlist file name is having special character so not creating pla file");
               }
               else
               {
                   mRowId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Playlists._ID));
                   Log.e("MTPPlaObsrvr", "Row ID is"+mRowId);
                   mPath =cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.DATA));
                   map.put(mRowId,mPath);
                   // Only playlists stored under a Playlists folder get an empty
                   // /storage/sdcard0/Playlists/<name>.pla file; other playlists are only recorded
                   // in map.
                   if (mPath.contains("/Playlists/"))
                   {
                       String playlist_path = playlist_dir.concat("/");
                       playlist_path = playlist_path.concat(playlist_name);
                       playlist_path = playlist_path.concat(".pla");
                       File plaFile = new File(playlist_path);
                       // Existing files are left untouched, so repeated snapshots do not recreate
                       // them; createNewFile failures are only printed.
                       if(!plaFile.exists()) {
                           try {
                               plaFile.createNewFile();
                           } catch (IOException e) {
                               e.printStackTrace();
                           }
                       }
                   }
               }
               cur.moveToNext();
            }//for
            cur.close();
        }//else
    }

    /**
     * Makes sure the folder exists but writes no file itself; it only reports the path. For
     * example, the name Trip gives /storage/sdcard0/Playlists/Trip.pla.
     */
    public void createPla(String playlistname)
    {
                 String playlist_dir="/storage/sdcard0/Playlists";
                 File plaDir = new File(playlist_dir);
                 if(!plaDir.exists())
                 {
                      plaDir.mkdir();
                 }
                 String playlist_path = playlist_dir.concat("/");
                 playlist_path = playlist_path.concat(playlistname);
                 playlist_path = playlist_path.concat(".pla");
                 mtpJniInterface.sendPlaAdded(playlist_path);
    }

    private void registerContentObserver() {
                 Log.e("MTPPlaObsrvr", "Inside registerContentObserver");
                 // Registers a new instance rather than the singleton, so change callbacks run on
                 // observerHandler. notifyForDescendants is true, so changes to any playlist row
                 // or its members trigger onChange, which works on the same static map and mCount.
                 MtpPlaylistObserver plaObserver = new MtpPlaylistObserver(observerHandler);
                 cr.registerContentObserver(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, true, plaObserver);
                }
}
