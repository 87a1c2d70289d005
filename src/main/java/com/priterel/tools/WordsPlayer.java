/*
 * Plays a word's pronunciation by caching its clip as "<word>.mp3" in the "words" cache folder and
 * handing that file to an asynchronous MediaPlayer. The constructor trims the cache, and play
 * extracts any missing clip from the TTSDictionary before playing it.
 */
package com.priterel.tools;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.priterel.tts.TTSDictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WordsPlayer {
    private File mp3Folder = null;

    public WordsPlayer(Context context) {
        mp3Folder = new File(context.getCacheDir(), "words");
        mp3Folder.mkdirs();

        // Trim the cache down to 300 files
        File[] files = mp3Folder.listFiles();
        int count = files.length;
        // For example, 320 files give 20 to delete, while 300 or fewer give zero or less and
        // nothing is removed. Files go in listFiles order, and directories are skipped without
        // being counted.
        int countToDelete = count - 300;

        for (int i = 0; countToDelete > 0 && i < count; ++i) {
            if (files[i].isFile()) {
                files[i].delete();
                countToDelete--;
            }
        }
    }

    public boolean play(Context context, TTSDictionary dictionary, String word) throws IOException {
        File mp3File = new File(mp3Folder, word + ".mp3");

        if (!mp3File.exists()) {
            InputStream stream = dictionary.getMediaStream(word);
            if (stream == null) {
                // False means the dictionary has no clip for the word, so nothing is written or
                // played.
                return false;
            }

            OutputStream out = new FileOutputStream(mp3File);
            try {
                byte[] buf = new byte[stream.available()];
                stream.read(buf);

                out.write(buf);
            } catch (IOException e) {
                // A partial clip is not kept for later plays.
                mp3File.delete();
                throw e;
            } finally {
                out.close();
            }

            // The cached clip is also marked for deletion when the VM exits normally.
            mp3File.deleteOnExit();
        }

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        // Also called after an error, so every player is released.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        mediaPlayer.setDataSource(context, Uri.fromFile(mp3File));
        // prepareAsync returns at once and the prepared listener starts playback, so true means
        // playback was scheduled, not finished.
        mediaPlayer.prepareAsync();

        return true;
    }
}
