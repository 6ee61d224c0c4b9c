package com.elronor.events2;

import com.elronor.events2.event.Event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * SerializedEvent holds a byte array representing an Event.
 */
public class SerializedEvent implements Serializable {

    byte[] byteEvent;

    /**
     * Converts Event object into byte array.
     * @param event The event to convoy.
     * @throws IOException  If the serialization process was unsuccessful.
     */
    protected void setEvent(Event event) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = new ObjectOutputStream(bos);
        out.writeObject(event);
        byteEvent = bos.toByteArray();
        out.close();
        bos.close();
    }

    /**
     * Converts byte array into Event object.
     * @return The Event object.
     * @throws IOException If the deserialization process was unsuccessful.
     * @throws ClassNotFoundException If the deserialized object is of a class
     * that the JVM cannot see.
     */
    protected Event getEvent() throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(byteEvent);
        ObjectInput in = new ObjectInputStream(bis);
        Event event = (Event)in.readObject();
        bis.close();
        in.close();
        return event;
    }

}
