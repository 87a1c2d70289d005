/*
 * Keeps profiles, their dictionaries and the active profile's books, reading positions and
 * bookmarks in step between local folders and the app folder on Google Drive. connect starts the
 * shared Drive client, and onConnected starts one low-priority thread. That thread's run makes a
 * full pass every five minutes until a suspended connection sets stopLoop. Each pass first walks
 * Drive's profiles folder down through dictionaries and books, then walks the local profiles the
 * same way. Local markers named with .sync record what was synced before, so a later absence on
 * one side is read as a deletion rather than a new item. A local .removed marker asks for a
 * profile's Drive copy to be deleted.
 */
package com.priterel.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.priterel.SettingsConstants;
import com.priterel.book.Bookmark;
import com.priterel.book.ContentProvider;
import com.priterel.common.book.DirectoryContentProvider;
import com.priterel.dictionary.Dictionary;
import com.priterel.dictionary.DictionaryImpl;
import com.priterel.entity.Book;
import com.priterel.profile.DirectoryProfileHelper;
import com.priterel.profile.Profile;
import com.priterel.profile.ProfilesHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleSyncHelper implements GoogleApiClient.ConnectionCallbacks, Runnable {
    /**
     * Guards the test-and-set of synching in onConnected and connect; getGlock hands the same lock
     * to other callers.
     */
    private static final Object gLock = new Object();
    /**
     * Shared by all instances; only the constructor assigns it, and only while it is still null,
     * so it is never replaced.
     */
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Set when the client first connects and never cleared here.
     */
    private static boolean hasLoggedIn;
    /**
     * True from onConnected until run leaves its loop. While it is true, connect and a repeated
     * onConnected return early, so a second sync thread is not started.
     */
    private static boolean synching = false;

    public static boolean isSynching() {
        return synching;
    }

    public static Object getGlock() {
        return gLock;
    }

    private Context context;
    /**
     * Prefix for local copies of other devices' dictionary files: a Drive title T is saved locally
     * as sync-T.
     */
    private static final String SYNC = "sync-";
    /**
     * Static, so a suspension seen by the callback instance stops the loop run by that same
     * instance. connect clears it before connecting.
     */
    private static boolean stopLoop;

    /**
     * The failure listener is used only when this call builds the client; later calls ignore it.
     */
    public GoogleSyncHelper(final Context context, final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        this.context = context;
        // The client is static and built once, and its connection callbacks go to the instance
        // that built it. So onConnected and run belong to that instance, and later instances
        // only share the client and stopLoop.
        if (mGoogleApiClient == null) {
            GoogleApiClient.Builder b = new GoogleApiClient.Builder(context)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(onConnectionFailedListener);

            mGoogleApiClient = b.build();
        }
    }

    /**
     * The flag is tested and set under gLock, and the thread is started outside the lock.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        hasLoggedIn = true;
        synchronized (gLock) {
            if (synching) {
                return;
            }
            synching = true;
        }

        startSyncing();
    }

    /**
     * Moves the blocking Drive work off the calling thread and gives it the lowest scheduling
     * priority.
     */
    private void startSyncing() {
        Thread t = new Thread(this, "Google Drive Sync");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * The loop checks the flag at its top, so it ends after the current pass and its sleep. run
     * then clears synching and disconnects.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        stopLoop = true;
    }

    /**
     * Returns early while a loop is running. Otherwise it clears stopLoop so the next run keeps
     * looping, then connects, which leads to onConnected.
     */
    public void connect() {
        synchronized (gLock) {
            if (synching) {
                return;
            }
        }
        stopLoop = false;
        mGoogleApiClient.connect();
    }

    public boolean isHasLoggedIn() {
        return hasLoggedIn;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    protected boolean stopLoop() {
        return stopLoop;
    }

    /**
     * The preference is read anew on each pass, so turning Drive use on or off takes effect within
     * one cycle without reconnecting. An exception ends only the current pass, because the outer
     * catch keeps the loop going.
     */
    @Override
    public void run() {
        while (!stopLoop()) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean useDrive = prefs.getBoolean(SettingsConstants.USE_GOOGLE_DRIVE, false);
                if (useDrive) {
                    DirectoryProfileHelper profilesHelper = ObjectsFactory.getProfilesHelper(context);
                    // The active profile's dictionary folder is root/id/dictionary, so going two
                    // parents up gives the folder holding every profile. For example,
                    // root/p1/dictionary gives root.
                    File profilesRoot = profilesHelper.getActiveProfileFolder("dictionary").getParentFile().getParentFile();

                    // The app folder is the per-app area granted by Drive.SCOPE_APPFOLDER.
                    DriveFolder folder = Drive.DriveApi.getAppFolder(this.mGoogleApiClient);

                    DriveApi.MetadataBufferResult result = folder.listChildren(mGoogleApiClient).await();

                    MetadataBuffer buffer = result.getMetadataBuffer();
                    Metadata profiles = null;
                    // The loop does not stop at a match, so if several children are titled
                    // profiles, the last one listed is used.
                    for (Metadata child : buffer) {
                        if ("profiles".equals(child.getTitle())) {
                            profiles = child;
                        }
                    }

                    // downloadProfiles fills this with the ids of profiles handled from Drive in
                    // this pass. syncProfile skips those ids.
                    Set<String> sync = new HashSet<String>();
                    DriveFolder driveProfilesFolder = null;
                    if (profiles != null) {
                        driveProfilesFolder = Drive.DriveApi.getFolder(this.mGoogleApiClient, profiles.getDriveId());

                        downloadProfiles(profiles.getDriveId(), profilesRoot, sync);
                    } else {
                        // With no Drive folder yet, the set stays empty, so every local profile
                        // without a .sync marker is uploaded by syncProfile.
                        driveProfilesFolder = getOrCreateFolder(folder, "profiles");
                    }

                    // Released only after profiles.getDriveId has been read, since that Metadata
                    // comes from this buffer.
                    result.release();

                    for (Profile profile : profilesHelper.getProfiles()) {
                        syncProfile(profilesRoot, profile, sync, driveProfilesFolder);
                    }
                }
                try {
                    // 5 × 60 × 1000 ms = 300000 ms between passes.
                    Thread.sleep(5 * 60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only after stopLoop is set. Clearing synching lets a later connect start a new
        // loop.
        synching = false;
        mGoogleApiClient.disconnect();
    }

    /**
     * A Drive child counts as a profile only if it holds the profile info file. A local .removed
     * marker for it deletes the Drive copy. Otherwise the local profile is brought up to date, and
     * its id is added to sync so syncProfile does not handle it again.
     */
    private void downloadProfiles(DriveId driveId, File profilesRoot, Set<String> sync) {
        DriveFolder df = Drive.DriveApi.getFolder(mGoogleApiClient, driveId);
        DriveApi.MetadataBufferResult result = df.listChildren(mGoogleApiClient).await();
        MetadataBuffer buffer = result.getMetadataBuffer();
        for (Metadata md : buffer) {
            df = Drive.DriveApi.getFolder(mGoogleApiClient, md.getDriveId());
            DriveApi.MetadataBufferResult result1 = df.listChildren(mGoogleApiClient).await();
            MetadataBuffer buffer1 = result1.getMetadataBuffer();
            Metadata driveMeta = null;
            for (Metadata md1 : buffer1) {
                if (md1.getTitle().equals(ProfilesHelper.INF_FILE)) {
                    driveMeta = md1;
                    break;
                }
            }
            if (driveMeta == null) {
                result1.release();
                continue;
            }
            // Non-folder children are skipped here; children without the info file were already
            // skipped above.
            if (!md.isFolder()) {
                continue;
            } else {
                File pr = new File(profilesRoot, md.getTitle());
                File removed = new File(profilesRoot, md.getTitle() + ".removed");
                // The profile was deleted on this device. Its Drive tree is emptied by remove, the
                // folder itself is deleted and the marker is dropped. The id stays out of sync.
                if (removed.exists()) {
                    DriveFolder folder = Drive.DriveApi.getFolder(this.mGoogleApiClient, md.getDriveId());
                    remove(folder);
                    folder.delete(this.mGoogleApiClient).await();

                    removed.delete();

                    continue;
                }
                // Marks the profile as synced, so if its Drive folder later disappears,
                // syncProfile deletes the local copy. Here the marker is made as a directory,
                // while syncProfileDictionaryFolder makes it as a file; only its existence is ever
                // tested.
                File syncFolder = new File(profilesRoot, md.getTitle() + ".sync");
                if (!syncFolder.exists()) {
                    syncFolder.mkdir();
                }
                DriveFolder driveFolder = Drive.DriveApi.getFolder(mGoogleApiClient, md.getDriveId());
                syncProfileDictionaryFolder(pr, driveFolder);

                syncProfileBooksFolder(pr, driveFolder);

                sync.add(md.getTitle());
            }

        }
        result.release();
    }

    /**
     * Deletes everything inside df, depth first, emptying each subfolder before deleting it. df
     * itself is not deleted, so callers delete it afterwards.
     */
    private void remove(DriveFolder df) {
        DriveApi.MetadataBufferResult result = df.listChildren(mGoogleApiClient).await();
        MetadataBuffer buffer = result.getMetadataBuffer();
        for (Metadata md : buffer) {
            DriveResource dr = null;
            if (md.isFolder()) {
                dr = Drive.DriveApi.getFolder(this.mGoogleApiClient, md.getDriveId());
                remove((DriveFolder) dr);
            } else {
                dr = Drive.DriveApi.getFile(mGoogleApiClient, md.getDriveId());
            }
            dr.delete(mGoogleApiClient).await();
        }
        result.release();
    }

    /**
     * The info file is copied one way only, to whichever side lacks it, and an existing copy is
     * never replaced. The dictionary subfolder is synced afterwards.
     */
    private void syncProfileDictionaryFolder(File pr, DriveFolder driveFolder) {
        // A missing local folder means the profile comes from Drive. The folder is created
        // together with its .sync marker, so a later removal on Drive also removes it here.
        if(!pr.exists()) {
            pr.mkdirs(); // download
            try {
                File s = new File(pr.getParentFile(), pr.getName() + ".sync");
                s.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final File file = new File(pr, ProfilesHelper.INF_FILE);
        Metadata driveMeta = null;
        DriveApi.MetadataBufferResult result = driveFolder.listChildren(mGoogleApiClient).await();
        MetadataBuffer buffer = result.getMetadataBuffer();
        for (Metadata md : buffer) {
            if (md.getTitle().equals(ProfilesHelper.INF_FILE)) {
                driveMeta = md;
                break;
            }
        }
        if (driveMeta != null) {
            // An existing local info file is kept even if Drive's copy differs.
            if (!file.exists()) {
                // download
                try {
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    DriveApi.DriveContentsResult dcr = Drive.DriveApi.getFile(mGoogleApiClient, driveMeta.getDriveId()).open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
                    DriveContents dc = dcr.getDriveContents();
                    InputStream is = dc.getInputStream();
                    byte[] buff = new byte[8192];
                    int r;
                    while ((r = is.read(buff)) > 0) {
                        fos.write(buff, 0, r);
                    }
                    is.close();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Drive lacks the file, so the local copy is uploaded if one exists.
            if (file.exists()) {
                getOrCreateFile(driveFolder, ProfilesHelper.INF_FILE, new InputStreamProvider() {
                    @Override
                    public InputStream getInputStream() throws IOException {
                        return new FileInputStream(file);
                    }
                });
            }
        }
        result.release();

        File dictionary = new File(pr, "dictionary");
        // Created on demand, so a profile uploaded for the first time gets a Drive dictionary
        // folder.
        DriveFolder dic = getOrCreateFolder(driveFolder, "dictionary");
        try {
            syncDictionary(dictionary, dic);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each device uploads its own dictionary files under its Android ID prefix and downloads other
     * devices' files as local sync- copies. File size stands for version. A longer local file is
     * uploaded again, and a remote file whose size equals its local sync- copy is not downloaded.
     */
    private void syncDictionary(File dictionary, DriveFolder dic) throws IOException {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        boolean updated = false;

        if (!dictionary.exists()) {
            dictionary.mkdirs();
        }

        // With ANDROID_ID abc, the prefix is abc-, and a local dictionary file N is stored on
        // Drive as abc-N.
        final String devicePrefix = androidId + "-";
        for (File file : dictionary.listFiles()) {
            // Skips sync- copies, so other devices' words are not sent back under this device's
            // prefix.
            if (file.getName().endsWith(Dictionary.EXTENSION) && !file.getName().startsWith(SYNC)) {
                long length;
                // The length is read under the dictionary write lock, so it is not taken in the
                // middle of a write.
                synchronized (DictionaryImpl.GLOBAL_WRITE_LOCK) {
                    length = file.length();
                }
                // Empty files are left out, so no empty Drive copy is made.
                if (length == 0) {
                    continue;
                }
                // Returns the existing Drive copy. On first upload it creates the copy with the
                // file's full content; the provider is read only in that case.
                DriveFile words = getOrCreateFile(dic, devicePrefix + file.getName(), new InputStreamProvider() {
                    @Override
                    public InputStream getInputStream() throws IOException {
                        return new FileInputStream(file);
                    }
                });

                DriveResource.MetadataResult metadataResult = words.getMetadata(mGoogleApiClient).await();
                Metadata m = metadataResult.getMetadata();
                long fileSize = m.getFileSize();
                // Only growth triggers an upload. For example, local 5000 bytes against Drive 4000
                // is uploaded, but 3000 against 4000 is not; that case is handled by tryRestore in
                // the download loop below.
                if (length > fileSize) {
                    // update
                    DriveApi.DriveContentsResult dcr = words.open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, null).await();
                    DriveContents contents = dcr.getDriveContents();
                    // Writes through the write-only contents' file descriptor, and commit then
                    // applies the new bytes on Drive.
                    FileOutputStream out = new FileOutputStream(contents.getParcelFileDescriptor().getFileDescriptor());
                    FileInputStream source = new FileInputStream(file);
                    byte[] buff = new byte[8192];
                    int r;
                    // Copied under the write lock, so no half-written block is uploaded.
                    synchronized (DictionaryImpl.GLOBAL_WRITE_LOCK) {
                        while ((r = source.read(buff)) > 0) {
                            out.write(buff, 0, r);
                        }
                    }
                    out.close();
                    source.close();
                    contents.commit(mGoogleApiClient, null).await();
                }
            }
        }

        DriveApi.MetadataBufferResult result = dic.listChildren(mGoogleApiClient).await();
        for (Metadata md : result.getMetadataBuffer()) {
            if (md.getTitle().endsWith(Dictionary.EXTENSION)) {
                // This device's own uploads are not downloaded as sync- copies. tryRestore checks
                // instead whether the local file was lost or shrank.
                if (md.getTitle().startsWith(devicePrefix)) {
                    tryRestore(devicePrefix, md, dictionary);
                    continue;
                }
                // A new sync- copy is created empty, so it has length 0 and is downloaded unless
                // the Drive size is also 0. An existing copy is refreshed only when the sizes
                // differ.
                File s = new File(dictionary, SYNC + md.getTitle());
                if (!s.exists()) {
                    s.createNewFile();
                } else if (s.length() == md.getFileSize()) {
                    continue;
                }
                DriveFile df = Drive.DriveApi.getFile(mGoogleApiClient, md.getDriveId());
                InputStream is = df.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await().getDriveContents().getInputStream();
                FileOutputStream fos = new FileOutputStream(s);
                byte[] buff = new byte[8192];
                int r;
                while((r = is.read(buff)) > 0) {
                    fos.write(buff, 0, r);
                }
                is.close();
                fos.close();
                updated = true;
            }
        }
        result.release();
        // Called once after the loop, and only if at least one sync- copy was written.
        if (updated) {
            ObjectsFactory.close();
        }
    }

    /**
     * Compares one of this device's own Drive files with the local file it came from. A missing
     * local file is restored from Drive. If the local file is shorter, it stays in place; the
     * Drive copy is saved under its MD5 hex plus Dictionary.EXTENSION and deleted from Drive. The
     * next pass then uploads the local file afresh under the prefixed name.
     */
    private void tryRestore(String devicePrefix, Metadata md, File dictionary) throws IOException {
        // Strips the device prefix: title abc-N with prefix abc- gives N.
        String fname = md.getTitle().substring(devicePrefix.length());
        try {
            File my = new File(dictionary, fname);
            if (!my.exists()) {
                copy(md, my);
                ObjectsFactory.close();
            } else {
                if (my.length() < md.getFileSize()) {
                    // Downloads to a fixed temporary name. If a file with the MD5 name already
                    // exists, the rename is skipped and dic.tmp is overwritten on a later
                    // download.
                    File f = new File(dictionary, "dic.tmp");
                    String md5 = copy(md, f);
                    String fileName = md5 + Dictionary.EXTENSION;
                    DriveFile df = Drive.DriveApi.getFile(mGoogleApiClient, md.getDriveId());
                    // The Drive copy is deleted whether or not the rename below happens.
                    df.delete(mGoogleApiClient).await();
                    File myNew = new File(dictionary, fileName);
                    if (!myNew.exists()) {
                        f.renameTo(myNew);
                        ObjectsFactory.close();
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the Drive file into my while feeding the same bytes to MD5. Returns the 16-byte
     * digest as 32 lowercase hex digits.
     */
    private String copy(Metadata md, File my) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        DriveFile df = Drive.DriveApi.getFile(mGoogleApiClient, md.getDriveId());
        InputStream is = df.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await().getDriveContents().getInputStream();
        FileOutputStream fos = new FileOutputStream(my);
        byte[] buff = new byte[8192];

        int r;
        while ((r = is.read(buff)) > 0) {
            fos.write(buff, 0, r);
            md5.update(buff, 0, r);
        }
        fos.close();
        is.close();
        byte[] messageDigest = md5.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            String h = Integer.toHexString(0xFF & aMessageDigest);
            // Integer.toHexString drops a leading zero, so byte 0x0A gives a, which is padded to
            // 0a. Each byte therefore adds exactly two digits.
            while (h.length() < 2) {
                h = "0" + h;
            }
            hexString.append(h);
        }
        return hexString.toString();
    }

    /**
     * Returns the first child whose title equals fileName, unchanged. Only when there is none does
     * it read isp fully into new contents and create an application/octet-stream file. An existing
     * file is never rewritten here, so callers that need new content open and commit it
     * themselves.
     */
    private DriveFile getOrCreateFile(DriveFolder dic, String fileName, InputStreamProvider isp) {
        DriveApi.MetadataBufferResult result = dic.listChildren(mGoogleApiClient).await();
        MetadataBuffer buffer = result.getMetadataBuffer();
        for (Metadata md : buffer) {
            if (md.getTitle().equals(fileName)) {
                return Drive.DriveApi.getFile(mGoogleApiClient, md.getDriveId());
            }
        }

        MetadataChangeSet cs = new MetadataChangeSet.Builder()
                .setTitle(fileName)
                .setMimeType("application/octet-stream")
                .build();
        DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
        DriveContents dc = driveContentsResult.getDriveContents();
        try {
            InputStream is = isp.getInputStream();
            OutputStream outputStream = dc.getOutputStream();
            byte[] buff = new byte[8192];
            int r;
            while((r = is.read(buff)) > 0) {
                outputStream.write(buff, 0, r);
            }
            is.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        DriveFolder.DriveFileResult driveFileResult = dic.createFile(mGoogleApiClient, cs, dc).await();
        DriveFile driveFile = driveFileResult.getDriveFile();
        result.release();
        return driveFile;
    }

    /**
     * Returns the first child titled folderName, or creates a folder with that title under folder.
     * Drive titles need not be unique, so the first listed match wins.
     */
    private DriveFolder getOrCreateFolder(DriveFolder folder, String folderName) {
        DriveApi.MetadataBufferResult result = folder.listChildren(mGoogleApiClient).await();
        Metadata match = null;
        MetadataBuffer buffer = result.getMetadataBuffer();

        for (Metadata md : buffer) {
            if (md.getTitle().equals(folderName)) {
                match = md;
                break;
            }
        }
        DriveFolder driveFolder;
        if (match == null) {
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(folderName)
                    .build();

            DriveFolder.DriveFolderResult driveFolderResult = folder.createFolder(mGoogleApiClient, changeSet).await();
            driveFolder = driveFolderResult.getDriveFolder();
        } else {
            driveFolder = Drive.DriveApi.getFolder(mGoogleApiClient, match.getDriveId());
            result.release();
        }
        return driveFolder;
    }

    /**
     * Runs for every local profile after downloadProfiles, and skips profiles Drive already
     * handled in this pass. For any other profile, a .sync marker means it was synced before and
     * has since gone from Drive, so it is deleted locally. Without a marker the profile is new
     * here and is uploaded into a folder named by its id.
     */
    private void syncProfile(File profilesRoot, Profile p, Set<String> sync, DriveFolder driveProfilesFolder) {
        File pr = new File(profilesRoot, p.getId());
        if (!sync.contains(p.getId())) {
            File sf = new File(profilesRoot, p.getId() + ".sync");
            if (sf.exists()) {
                try {
                    ObjectsFactory.getProfilesHelper(context).deleteProfile(p);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sf.delete();
            } else {
                DriveFolder driveProfileFolder = getOrCreateFolder(driveProfilesFolder, p.getId());
                syncProfileDictionaryFolder(pr, driveProfileFolder);
                syncProfileBooksFolder(pr, driveProfileFolder);
            }
        }
    }

    /**
     * Only the active profile's folder passes this check, so other profiles sync just their info
     * file and dictionaries. Books are keyed by content MD5: each book has a Drive folder titled
     * by its MD5 and a local md5.sync marker.
     */
    private void syncProfileBooksFolder(File profileFolder, DriveFolder driveProfileFolder) {
        Profile active = ObjectsFactory.getProfilesHelper(context).getActiveProfile();
        if (!active.getId().equals(profileFolder.getName())) {
            return;
        }
        DriveFolder books = getOrCreateFolder(driveProfileFolder,  "books");

        File profileBooks = new File(profileFolder, "books");
        if (!profileBooks.exists()) {
            profileBooks.mkdirs();
        }

        DriveApi.MetadataBufferResult res = books.listChildren(mGoogleApiClient).await();
        final BookLibraryHelper booksHelper = ObjectsFactory.getBooksHelper(context);

        // md5s.get(i) belongs to allBooks.get(i); the second loop relies on that order.
        List<String> md5s = new ArrayList<String>();
        List<Book> allBooks = booksHelper.getAllBooks();
        for(Book b: allBooks) {
            ContentProvider cp = ObjectsFactory.getContentProvider(b);
            String md5 = cp.getMD5();
            md5s.add(md5);
        }


        Map<String, Metadata> downloaded = new HashMap<String, Metadata>();
        // Phase one records every Drive book folder by its MD5 title. A folder with neither a
        // local marker nor a matching local book is downloaded and marked. Books added here are
        // not in allBooks, so phase two leaves them for the next pass.
        for (Metadata md : res.getMetadataBuffer()) {
            downloaded.put(md.getTitle(), md);
            File sync = new File(profileBooks, md.getTitle() + ".sync");
            try {
                if (!sync.exists() && !md5s.contains(md.getTitle())) {
                    downloadBook(md, profileBooks, booksHelper);
                    sync.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Phase two walks the local books. If Drive has a folder for a book, its position and
        // bookmarks are synced; a book never marked is uploaded and marked.
        int i = 0;
        for(Book b: allBooks) {
            String md5 = md5s.get(i);
            i++;
            Metadata metadata = downloaded.get(md5);
            if (metadata != null) {
                try {
                    DriveFolder bookFolder = Drive.DriveApi.getFolder(this.mGoogleApiClient, metadata.getDriveId());
                    syncPositionAndBookmarks(bookFolder, b, new File(profileBooks, md5), md5);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            File sync = new File(profileBooks, md5 + ".sync");
            if (!sync.exists()) {
                try {
                    uploadBook(b, md5, books, new File(profileBooks, md5));
                    sync.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // synced before but gone from Drive: remove locally
                if (downloaded.get(md5) == null) {
                    booksHelper.remove(b);
                    sync.delete();
                }
            }
        }


        // Phase three re-reads the library, which now includes books added or removed above, and
        // drops each MD5 still present. What remains are Drive folders with no local book. Those
        // with a local marker were deleted here after syncing, so their Drive folder, marker and
        // local book folder are removed.
        for (Book b : booksHelper.getAllBooks()) {
            ContentProvider cp = ObjectsFactory.getContentProvider(b);
            String md5 = cp.getMD5();
            downloaded.remove(md5);
        }
        for (File sync : profileBooks.listFiles()) {
            if (sync.getName().endsWith(".sync")) {
                // For a marker named X.sync, cutting the five characters of .sync gives MD5 X.
                String md5 = sync.getName().substring(0, sync.getName().length() - ".sync".length());
                Metadata metadata = downloaded.get(md5);
                if (metadata !=  null) {
                    DriveFolder folder = Drive.DriveApi.getFolder(this.mGoogleApiClient, metadata.getDriveId());
                    remove(folder);
                    folder.delete(this.mGoogleApiClient).await();

                    sync.delete();
                    DirectoryProfileHelper.removeFolder(new File(sync.getParentFile(), md5));
                }
            }
        }

        res.release();
    }


    /**
     * Creates or reuses the Drive folder named by the book's MD5, and uploads the book under its
     * local file name if it is not there yet. Position and bookmarks are then synced into that
     * folder.
     */
    private void uploadBook(final Book b, String md5, DriveFolder books, File profileBookFolder) throws IOException {
        DriveFolder bookFolder = getOrCreateFolder(books, md5);
        final File originFile = new File(b.getFile());
        getOrCreateFile(bookFolder, originFile.getName(), new InputStreamProvider() {
            @Override
            public InputStream getInputStream() throws IOException {
                return new FileInputStream(b.getFile());
            }
        });
        syncPositionAndBookmarks(bookFolder, b, profileBookFolder, md5);
    }


    /**
     * Adds to the library the first non-empty child that SupportedFilesHelper accepts, passing the
     * Drive stream and title to addBook. Returns false when no child qualifies; the caller ignores
     * the result and marks the book as synced either way.
     */
    private boolean downloadBook(Metadata md, File profileBooks, BookLibraryHelper booksHelper) {
        DriveFolder bookFolder = Drive.DriveApi.getFolder(this.mGoogleApiClient, md.getDriveId());
        DriveApi.MetadataBufferResult res = bookFolder.listChildren(mGoogleApiClient).await();
        DriveFile file = null;
        String fileName = null;
        for (Metadata fl : res.getMetadataBuffer()) {
            if (fl.getFileSize() > 0 && SupportedFilesHelper.accept(fl.getTitle())) {
                fileName = fl.getTitle();
                file = Drive.DriveApi.getFile(this.mGoogleApiClient, fl.getDriveId());
                break;
            }
        }
        if (file != null) {
            DriveApi.DriveContentsResult dcr = file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
            DriveContents driveContents = dcr.getDriveContents();
            InputStream is = driveContents.getInputStream();
            booksHelper.addBook(is, fileName);
            res.release();
            return true;
        }
        return false;
    }

    /**
     * Drive's md5position.txt holds five lines: sync time, last-open time in ms, section, position
     * and percent. The local position-sync.txt holds the sync time last seen on this device. The
     * side with the later time wins. When the times are equal, a local change of position or
     * section is stamped with the current time and uploaded.
     */
    private void syncPositionAndBookmarks(DriveFolder bookFolder, Book b, File profileBookFolder, String md5) throws IOException {
        BookLibraryHelper helper = ObjectsFactory.getBooksHelper(context);
        boolean shouldUpload = false;
        DriveApi.MetadataBufferResult res = bookFolder.listChildren(mGoogleApiClient).await();
        Map<String, Metadata> bookmarkNames = new HashMap<String, Metadata>();
        DriveFile position = null;
        if (!profileBookFolder.exists()) {
            profileBookFolder.mkdirs();
        }
        for (Metadata md : res.getMetadataBuffer()) {
            // An empty position file counts as missing.
            if (md.getTitle().equals(md5 + "position.txt") && md.getFileSize() > 0) {
                position = Drive.DriveApi.getFile(this.mGoogleApiClient, md.getDriveId());
            } else if (md.getTitle().startsWith("bookmark")) {
                bookmarkNames.put(md.getTitle(), md);
            }
        }
        long lastOpen = 0;
        // MIN_VALUE marks a missing remote position, so any stored local time is later.
        long syncTime = Long.MIN_VALUE;

        int section = 0;
        int pos = 0;
        int percent = 0;
        if (position != null) {
            DriveApi.DriveContentsResult dcr = position.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
            DriveContents dc = dcr.getDriveContents();
            BufferedReader br = new BufferedReader(new InputStreamReader(dc.getInputStream()));
            String l = br.readLine();
            // A file with a first line is expected to have all five lines. A shorter one makes a
            // parse throw, which ends the current pass in run.
            if (l != null) {
                syncTime = Long.parseLong(l);
                lastOpen = Long.parseLong(br.readLine());
                section = Integer.parseInt(br.readLine());
                pos = Integer.parseInt(br.readLine());
                percent = Integer.parseInt(br.readLine());
            }
            br.close();
        }

        long localSyncTime = System.currentTimeMillis();

        File syncTimeFile = new File(profileBookFolder, "position-sync.txt");
        if (syncTimeFile.exists()) {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(syncTimeFile)));
            localSyncTime = Long.parseLong(br.readLine());
            // Local is newer, or there is no remote file: local state is uploaded with the stored
            // local time.
            if (localSyncTime > syncTime) {
                shouldUpload = true;
            } else if (localSyncTime < syncTime) {
                b.setLastOpen(new Date(lastOpen));
                b.setLastSection(section);
                b.setPosition(pos);
                b.setProgress(percent);
                helper.update(b);

                PrintStream ps = new PrintStream(syncTimeFile, "UTF-8");
                ps.println(syncTime);
                ps.close();
            } else {
                // Equal times mean both sides last agreed. For example, both at T with the book
                // now at position 1200 while Drive says 900: now is stamped as T2 > T and
                // uploaded, so other devices then find Drive newer.
                if (pos != b.getPosition() || section != b.getLastSection()) {
                    localSyncTime = System.currentTimeMillis();
                    PrintStream ps = new PrintStream(syncTimeFile, "UTF-8");
                    ps.println(localSyncTime);
                    ps.close();
                    shouldUpload = true;
                }
            }
            br.close();
        } else {
            // First sync of this book here. With no remote file, local state is uploaded;
            // otherwise Drive's state is applied and its time adopted.
            if (syncTime == Long.MIN_VALUE) {
                localSyncTime = System.currentTimeMillis();
                shouldUpload = true;
            } else {
                b.setLastOpen(new Date(lastOpen));
                b.setLastSection(section);
                b.setPosition(pos);
                b.setProgress(percent);
                helper.update(b);
                localSyncTime = syncTime;
            }
            PrintStream ps = new PrintStream(syncTimeFile, "UTF-8");
            ps.println(localSyncTime);
            ps.close();
        }


        if (shouldUpload) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(buffer, false, "UTF-8");
            ps.println(localSyncTime);
            Date bookLastOpen = b.getLastOpen();
            // A book that was never opened sends the current time as its last-open time.
            ps.println(bookLastOpen == null ? System.currentTimeMillis() : bookLastOpen.getTime());
            ps.println(b.getLastSection());
            ps.println(b.getPosition());
            ps.println(b.getProgress());
            ps.close();

            // When getOrCreateFile creates the file it already writes the buffer. The open and
            // commit below write it again, which also covers a file that already existed.
            if (position == null) {
                position = getOrCreateFile(bookFolder, md5 + "position.txt", new InputStreamProvider() {
                    @Override
                    public InputStream getInputStream() throws IOException {
                        return new ByteArrayInputStream(buffer.toByteArray());
                    }
                });
            }
            DriveApi.DriveContentsResult contentsResult = position.open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, null).await();
            if (!contentsResult.getStatus().isSuccess()) {
                System.err.println(contentsResult.getStatus());
            }
            DriveContents dc = contentsResult.getDriveContents();
            OutputStream outputStream = dc.getOutputStream();
            outputStream.write(buffer.toByteArray());
            // The overwrite-remote strategy lets this commit replace Drive's content even if it
            // changed after opening; failures are only printed.
            Status commitStatus = dc.commit(mGoogleApiClient, new MetadataChangeSet.Builder().setLastViewedByMeDate(new Date()).build(), new ExecutionOptions.Builder().setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_OVERWRITE_REMOTE).build()).await();
            if (!commitStatus.isSuccess()) {
                System.err.println(commitStatus);
            }
        }

        // next part is bookmarks
        ContentProvider cp = ObjectsFactory.getContentProvider(b);
        // Names encode chapter and position, so a moved bookmark gets a different name: chapter 3
        // at 1200 is bookmark-3-1200.
        List<Bookmark> bookmarks = cp.getBookmarks();
        Set<String> localBookmarkNames = new HashSet<String>();
        for (Bookmark bm : bookmarks) {
            localBookmarkNames.add(getBookMarkName(bm));
        }


        // Iterates over a copy because entries are removed from bookmarkNames inside the loop. If
        // a Drive bookmark missing locally has a marker, it was deleted here and is deleted on
        // Drive. Without a marker it is new from another device, so it is added locally and
        // marked.
        for (Map.Entry<String, Metadata> entry : new ArrayList<Map.Entry<String, Metadata>>(bookmarkNames.entrySet())) {
            String key = entry.getKey();
            if (!localBookmarkNames.contains(key)) {
                File sync = new File(profileBookFolder, key + ".sync");
                Metadata value = entry.getValue();
                if (sync.exists()) {
                    Drive.DriveApi.getFile(this.mGoogleApiClient, value.getDriveId()).delete(this.mGoogleApiClient).await();
                    sync.delete();
                    bookmarkNames.remove(key);
                } else {
                    DriveFile fd = Drive.DriveApi.getFile(this.mGoogleApiClient, value.getDriveId());
                    DriveApi.DriveContentsResult dcr = fd.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
                    DriveContents dc = dcr.getDriveContents();
                    InputStream is = dc.getInputStream();
                    Bookmark bm = DirectoryContentProvider.loadBookmark(is);
                    cp.addBookmark(bm.getChapter(), bm);
                    sync.createNewFile();
                }
            }
        }


        // Local bookmarks whose names Drive lacks are uploaded and marked, unless their marker
        // shows they were synced before and so were deleted on another device: those are removed
        // here. Those just removed from Drive were not local, so none of them is uploaded again.
        for (final Bookmark bm : bookmarks) {
            String bmName = getBookMarkName(bm);
            File sync = new File(profileBookFolder, bmName + ".sync");
            if (!bookmarkNames.containsKey(bmName) && sync.exists()) {
                cp.removeBookmark(bm.getChapter(), bm);
                sync.delete();
            } else if (!bookmarkNames.containsKey(bmName)) {
                // Serialized into memory so that getOrCreateFile receives it as a stream.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DirectoryContentProvider.saveBookmark(bm, out);
                final ByteArrayInputStream is = new ByteArrayInputStream(out.toByteArray());
                getOrCreateFile(bookFolder, bmName, new InputStreamProvider() {
                    @Override
                    public InputStream getInputStream() throws IOException {
                        return is;
                    }
                });
                sync.createNewFile();
            }
        }
        res.release();
    }

    /**
     * The same name is the Drive title and, with .sync appended, the local marker's name.
     */
    private String getBookMarkName(Bookmark bm) {
        return "bookmark-"+bm.getChapter()+"-"+bm.getPosition();
    }

}
