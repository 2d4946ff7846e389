/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor: a small replacement, because the served SQLCipher
 * AAR carries native libraries for Android devices only, which cannot load here. It is Android's
 * own Cursor under SQLCipher's name.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
