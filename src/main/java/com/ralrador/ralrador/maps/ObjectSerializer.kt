/*
 * Converts a Serializable object graph to and from bytes with Java object streams; LocationTracker
 * stores its Pair list in Cache this way.
 */
package com.ralrador.ralrador.maps

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

abstract class ObjectSerializer {
    companion object {
        @Throws(IOException::class, ClassNotFoundException::class)
        fun deserialize(array: ByteArray): Any? {
            // Empty input returns null instead of failing, mirroring serialize returning null for
            // null data.
            if (array.size == 0) {
                return null
            }
            val byteArrayInputStream = ByteArrayInputStream(array)
            val objectInputStream = ObjectInputStream(byteArrayInputStream)
            return objectInputStream.readObject()
        }

        fun serialize(data: Any?): ByteArray? {
            if (data == null) {
                return null
            }
            val byteArrayOutputStream = ByteArrayOutputStream()

            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(data)
            // Closing flushes the object stream's internal buffer; reading the bytes before this
            // could miss data.
            objectOutputStream.close()

            return byteArrayOutputStream.toByteArray()
        }
    }
}
