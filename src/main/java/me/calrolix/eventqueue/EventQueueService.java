package me.calrolix.eventqueue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/***
 * IntentService responsible for ensuring that UserLogs make it to the server.
 * This class uses a file that is stored in the user's directory to handle incoming events
 * so that if the user quits the application then the events are still persisted
 */
public class EventQueueService extends IntentService {

    /**
     * Also used as the worker thread name and as the base for the extra keys and the storage file
     * name.
     */
    public final static String NAME = EventQueueService.class.getCanonicalName();
    /**
     * The value must be a Serializable ArrayList of BaseEvent, because addEvents casts the extra
     * to that type.
     */
    public static String EXTRA_EVENTS = NAME.concat(".EVENTS"); // A key for any BaseEvents: use in conjunction with putExtra
    /**
     * The value is a boolean. When the extra is absent, the queue is processed.
     */
    public static String EXTRA_PROCESS_QUEUE = NAME.concat(".PROCESS_QUEUE"); // A key for a flag: use in conjunction with putExtra

    private String TAG = NAME;
    private String FILE_STORED_EVENTS_KEY = NAME.concat(".FILE_STORED_EVENTS_KEY");

    public EventQueueService() {
        super(NAME);
    }

    /**
     * Lets a subclass choose its own worker thread name.
     */
    public EventQueueService(String name) {
        super(name);
    }

    /**
     * IntentService handles intents one at a time on a single worker thread. So within this
     * service, read-merge-write and process-rewrite never interleave.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // Defaults to true, so a null intent or an intent without the flag still flushes the
        // queue.
        boolean shouldProcessQueue = true;

        if (intent != null) {

            // Use the `EXTRA_PROCESS_QUEUE` flag to determine if processQueue should be done after adding the events
            if (intent.hasExtra(EXTRA_PROCESS_QUEUE)) {
                shouldProcessQueue = intent.getBooleanExtra(EXTRA_PROCESS_QUEUE, shouldProcessQueue);
            }

            // Check for any events
            if (intent.hasExtra(EXTRA_EVENTS)) {
                addEvents(intent);
            }

        }

        // After events have been added, handle the processing
        if (shouldProcessQueue) {
            processQueue();
        }

    }

    /***
     * Read in events from previous file, write events to file
     * @param intent
     */
    private void addEvents(Intent intent) {

        // A null or empty list leaves the stored file untouched.
        ArrayList<BaseEvent> events = (ArrayList<BaseEvent>) intent.getSerializableExtra(EXTRA_EVENTS);

        if (events != null && events.size() > 0) {

            ArrayList<BaseEvent> alreadyStoredEvents = read();
            ArrayList<BaseEvent> mergedEvents = new ArrayList<>();

            // Stored events go first, then the new ones, so posting order runs oldest to newest.
            mergedEvents.addAll(alreadyStoredEvents);
            mergedEvents.addAll(events);

            write(mergedEvents);

        }
    }

    /***
     * Helper method to check if file to be used for storing events exists
     * @return whether the file exists
     */
    private boolean checkIfFileExists() {
        // This is the directory openFileOutput and openFileInput use, so it checks the same file
        // they touch.
        File file = new File(getFilesDir().getAbsolutePath() + "/" + FILE_STORED_EVENTS_KEY);
        boolean exists = file.exists();

        // Create the file if it doesn't exist
        if (!exists) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns the state before creation. On a first call, read therefore returns an empty list
        // without opening the new empty file.
        return exists;
    }

    /***
     * Write events to output stream for storing
     * @param events
     */
        private void write(ArrayList<BaseEvent> events) {
        try {
            // MODE_PRIVATE replaces the whole file, so each write must carry the complete list.
            FileOutputStream fos = openFileOutput(FILE_STORED_EVENTS_KEY, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(events);
            os.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * Read events from input stream if file exists, otherwise create file
     * @return stored events if they exists
     */
    private ArrayList<BaseEvent> read() {
        // Any open or deserialization error is only logged, and the method returns this empty
        // list.
        ArrayList<BaseEvent> events = new ArrayList<>();
        if (checkIfFileExists()) {
            FileInputStream fis = null;
            try {
                fis = openFileInput(FILE_STORED_EVENTS_KEY);
                ObjectInputStream is = new ObjectInputStream(fis);
                events = (ArrayList<BaseEvent>) is.readObject();
                is.close();
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A file that cannot be read still has its stream closed.
                try {
                    if (fis != null) { fis.close(); }
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
        return events;
    }

    /***
     * Write current events up to server, or fail and store (for retries)
     */
    private void processQueue() {

        // Grab the events
        ArrayList<BaseEvent> events = read();
        // Only events whose postEvent returns false are written back. With no failures, an empty
        // list is stored.
        ArrayList<BaseEvent> failedEvents = new ArrayList<>();

        // Post them up to server and keep any failed events
        for (BaseEvent event: events) {
            if (event.postEvent()) {
                Log.d(TAG, "Successfully processed event with id: " + event.getId());
            } else {
                Log.d(TAG, "Failed to processed event with id: " + event.getId());
                failedEvents.add(event);
            }
        }

        // Write back out any failed events for another retry
        write(failedEvents);
    }
}
