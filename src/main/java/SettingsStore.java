/*
 * Keeps string settings in a Hashtable and stores them all as record 1 of one record store,
 * written as alternating writeUTF key and value strings. open creates the store if needed and
 * loads it, returning null when the store can't be read; setValue only changes memory until save
 * is called. save adds the record when the store is empty and overwrites record 1 otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class SettingsStore
{
  private Hashtable values= new Hashtable();
  private String storeName;

  private SettingsStore(final String storeName)
  {
    this.storeName=storeName;
    // Makes sure the store exists, because the count and read calls in load open without creating.
    RecordStoreHelper.createRecordStore(this.storeName);
  }

  public static SettingsStore open(final String storeName)
  {
    SettingsStore result=new SettingsStore(storeName);

    // A failed load gives null rather than an empty store, so callers must check.
    if (!result.load()) {result=null;}
    return result;
  }

  public String getValue(final String key)
  {
    return (String)values.get(key);
  }

  public void setValue(final String key,final String value)
  {
    values.put(key,value);
  }

  public void save()
  {
    final ByteArrayOutputStream stream=new ByteArrayOutputStream();
    final DataOutputStream outputStream=new DataOutputStream(stream);

    try
    {
      // Hashtable order is unspecified, so pairs may be written in any order; loading does not
      // rely on it.
      final Enumeration e=this.values.keys();

      String key;

      while (e.hasMoreElements())
      {
        key=(String)e.nextElement();
        outputStream.writeUTF(key);
        // writeUTF throws for a string whose encoding exceeds 65535 bytes; that ends the loop, and
        // the pairs written before it are still saved below.
        outputStream.writeUTF((String)this.values.get(key));
      }

      stream.close();
    }
    catch (final Exception exception)
    {
      //no-op
    }
    // The first record RMS assigns has id 1, so the first save creates record 1 and later saves
    // overwrite it.
    if (RecordStoreHelper.getRecordCount(storeName)==0)
    {
      RecordStoreHelper.addRecord(storeName,stream.toByteArray());
    }
    else
    {
      RecordStoreHelper.setRecord(storeName,1,stream.toByteArray());
    }
  }

  private boolean load()
  {
    boolean success=true;

    final int count=RecordStoreHelper.getRecordCount(storeName);

    // With zero records, or more than one, load succeeds and the settings start empty.
    if (count==-1)
    {
      success=false;
    }
    else if (count==1)
    {
      success=readRecords();
    }

    return success;
  }

  private boolean readRecords()
  {
    final byte[] record=RecordStoreHelper.readRecord(storeName,1);

    // {-1} is RecordStoreHelper's read-failure marker.
    if ((record.length==1)&&(record[0]==-1)) return false;

    final ByteArrayInputStream stream=new ByteArrayInputStream(record);
    final DataInputStream inputStream=new DataInputStream(stream);

    String key;
    String value;

    try
    {
      // Reads pairs until readUTF runs past the end and throws, which ends the loop; a key with no
      // value after it is dropped.
      while (true)
      {
        key=inputStream.readUTF();
        value=inputStream.readUTF();
        values.put(key,value);
      }
    }
    catch (final Exception exception)
    {
      try {stream.close();} catch (final Exception e) {
        //no-op
      }
    }

    // Reports success even when reading stopped at a malformed entry, keeping the pairs read
    // before it.
    return true;
  }
}
