/*
 * Static wrappers over the MIDP RecordStore that open a store by name for each call and close it
 * again, turning every exception into a return value: false, -1, or the one-byte array {-1} from
 * readRecord. Every record call apart from createRecordStore opens with createIfNecessary false,
 * so the store must already exist. RMS record ids start at 1. openResource loads a class-path
 * resource as a DataInputStream.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public class RecordStoreHelper
{
  public static boolean createRecordStore(final String storeName)
  {
    try
    {
      final RecordStore recordStore=
        RecordStore.openRecordStore(storeName,true);
      recordStore.closeRecordStore();
      return true;
    }
    catch (final Exception exception)
    {
      //no-op
    }
    return false;
  }

  /**
   * Opening a missing store without creation throws, which is reported as false.
   */
  public static boolean exists(final String storeName)
  {
    try
    {
      final RecordStore recordStore=
        RecordStore.openRecordStore(storeName,false);
      recordStore.closeRecordStore();
      return true;
    }
    catch (final Exception exception)
    {
      //no-op
    }
    return false;
  }

  public static int addRecord(final String storeName,final byte[] data)
  {
    // Stays -1 when opening or adding fails.
    int id=-1;
    RecordStore recordStore=null;

    try
    {
      recordStore=
        RecordStore.openRecordStore(storeName,false);

      id=recordStore.addRecord(data,0,data.length);
      recordStore.closeRecordStore();
    }
    catch (final Exception exception)
    {
      // recordStore is still null if opening failed; the exception closing then throws is ignored.
      try {recordStore.closeRecordStore();} catch (final Exception e) {
        //no-op
      }
    }

    return id;
  }

  public static boolean setRecord(final String storeName,final int id,
    final byte[] data)
  {
    RecordStore recordStore=null;
    try
    {
      recordStore=
        RecordStore.openRecordStore(storeName,false);
      recordStore.setRecord(id,data,0,data.length);
      recordStore.closeRecordStore();
      return true;
    }
    catch (final Exception exception)
    {
      try {recordStore.closeRecordStore();} catch (final Exception e) {
        //no-op
      }
    }

    return false;
  }

  public static int getRecordCount(final String storeName)
  {
    try
    {
      final RecordStore recordStore=
        RecordStore.openRecordStore(storeName,false);
      final int count=recordStore.getNumRecords();
      recordStore.closeRecordStore();
      return count;
    }
    catch (final Exception exception)
    {
      // -1 separates a missing or unreadable store from an empty one, which gives 0.
      return -1;
    }
  }

  public static byte[] readRecord(final String storeName,final int recordIndex)
  {
    byte[] result;
    RecordStore recordStore=null;

    try
    {
      recordStore=
        RecordStore.openRecordStore(storeName,false);

      final byte[] data=new byte[recordStore.getRecordSize(recordIndex)];

      recordStore.getRecord(recordIndex,data,0);
      recordStore.closeRecordStore();

      result=data;
    }
    catch (final Exception exception)
    {
      try {recordStore.closeRecordStore();} catch (final Exception e) {
        //no-op
      }
      // Callers treat this one-byte {-1} array as a failed read.
      result=new byte[]{-1};
    }

    return result;
  }

  public static DataInputStream openResource(final String path)
  {
    try
    {
      // A missing path makes getResourceAsStream return null, which is wrapped without error, so
      // the failure shows up at the first read.
      return new DataInputStream(new Object().getClass()
        .getResourceAsStream(path));
    }
    catch (final Exception exception)
    {
      //no-op
    }

    return null;
  }
}
