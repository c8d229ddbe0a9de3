/*
 * Keeps game state in 100 fixed RecordData entries plus a growable string map. Each record has a
 * name, a flat key/value list in pairs and a table in slots whose rows are 26 shorts: row id,
 * value count, then 24 values. Getters return 0 for absent keys and rows, while setters append a
 * missing key or row by copying into an array one entry longer. The string map uses parallel keys
 * and values arrays with count and capacity, stored separately by writeStrings and readStrings.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData
{
  public RecordData[] records;
  public String[] keys;
  public String[] values;
  public int count;
  public int capacity;

  public SaveData()
  {
    records = new RecordData[100];
    count = 0;
    keys = null;
    values = null;
    for( int i = 0; i < 100; i++)
    {
      records[i] = new RecordData();
    }
    resetRecords();
  }

  /**
   * Reads all 100 records in index order, matching the order writeRecords writes them.
   */
  public final void readRecords(DataInputStream dataInputStream)
  {
    for( int i = 0; i < 100; i++)
    {
      records[i].read(dataInputStream);
    }
  }

  public final void writeRecords(DataOutputStream dataOutputStream) throws IOException
  {
    for( int i = 0; i < 100; i++)
    {
      records[i].write(dataOutputStream);
    }
  }

  public final void setName(int record, String name)
  {
    records[record].label = name;
  }

  public final String getName(int record)
  {
    return records[record].label;
  }

  /**
   * Returns the first record whose name equals name, or -1; a null name throws.
   */
  public final int indexOfName(String name)
  {
    for( int i = 0; i < 100; i++)
    {
      if(name.equals(records[i].label))
      {
        return i;
      }
    }
    return -1;
  }

  public final void resetRecords()
  {
    for( int i = 0; i < 100; i++)
    {
      records[i].reset();
    }
  }

  /**
   * pairs holds a key at 2i and its value at 2i+1; an absent key reads as 0.
   */
  public final short getValue(int record, int key)
  {
    for( int i = 0; i < records[record].pairCount; i++)
    {
      if(records[record].pairs[i * 2] == key)
      {
        return records[record].pairs[i * 2 + 1];
      }
    }
    return 0;
  }

  public final void setValue(int record, short key, short value)
  {
    DialogScene dialogScene;
    // Key 407 reports the change to an open dialog: raising the value from 3 to 8 sets its bonus
    // to 5 for this record.
    if(key == 407 && (dialogScene = GameController.game.uiManager.findLayer(DialogScene.WIDGET_ENTITY)) != null)
    {
      dialogScene.bonusEntityId = record;
      dialogScene.bonus = value - getValue(record, key);
    }
    RecordData entry = records[record];
    for( int i = 0; i < entry.pairCount; i++)
    {
      if(entry.pairs[i * 2] == key)
      {
        entry.pairs[i * 2 + 1] = value;
        return;
      }
    }
    // Grows by exactly one pair: two pairs become an array of 6 shorts with the new pair at index
    // 4.
    short[] temp = new short[(entry.pairCount + 1) * 2];
    if(entry.pairs != null)
    {
      System.arraycopy(entry.pairs, 0, temp, 0, entry.pairCount * 2);
    }
    temp[entry.pairCount * 2] = key;
    temp[entry.pairCount * 2 + 1] = value;
    entry.pairs = temp;
    entry.pairCount++;
  }

  public final short getCellValue(int record, int row, int col) {
    for( int i = 0; i < records[record].slotCount; i++) {
      if(records[record].slots[i * 26] == row) {
        return records[record].slots[i * 26 + columnOffset(col)];
      }
    }
    return 0;
  }

  public final void setCellValue(int record, int row, int col, short value) {
    boolean found = false;
    int rowIndex = -1;

    // Writes every row with a matching id; rowIndex ends at the last one.
    for( int i = 0; i < records[record].slotCount; i++) {
      if(records[record].slots[i * 26] == row) {
        records[record].slots[i * 26 + columnOffset(col)] = value;
        found = true;
        rowIndex = i;
      }
    }

    if(!found) {
      appendCell(record, row);
      rowIndex = records[record].slotCount - 1;
      records[record].slots[(records[record].slotCount - 1) * 26 + columnOffset(col)] = value;
    }

    // The count becomes the highest column written plus one: writing column 5 into a row of count
    // 2 gives count 6, with columns 2 to 4 left 0.
    if(col + 1 > records[record].slots[rowIndex * 26 + 1]) {
      records[record].slots[rowIndex * 26 + 1] = (short)(col + 1);
    }

  }

  public final int columnOffset(int col) {
    // Skips the id and count, so column 0 sits at position 2 and columns 0 to 23 fit in the row.
    return col + 2;
  }

  public final int getCellCount(int record, int row) {
    for( int i = 0; i < records[record].slotCount; i++) {
      if(records[record].slots[i * 26] == row) {
        return records[record].slots[i * 26 + 1];
      }
    }
    return 0;
  }

  /**
   * Appends value after the row's current values, creating the row if needed.
   */
  public final void setCell(int record, int row, short value) {
    setCellValue(record, row, getCellCount(record, row), value);
  }

  /**
   * The row must exist; otherwise rowIndex -1 makes the index negative and throws.
   */
  public final void removeCell(int record, int row, int col) {
    int rowIndex = -1;

    for( int i = 0; i < records[record].slotCount; i++) {
      if(records[record].slots[i * 26] == row) {
        rowIndex = i;
      }
    }

    // Lowers the count and shifts later values left over column col.
    records[record].slots[rowIndex * 26 + 1]--;

    for( int i = columnOffset(col); i < 25; i++) {
      records[record].slots[rowIndex * 26 + i] = records[record].slots[rowIndex * 26 + i + 1];
    }

  }

  public final int getFlag(int record, int key, int flag) {
    // Flag 2 of value 5 is 1.
    return (getValue(record, key) >> flag & 1) != 0 ? 1 : 0;
  }

  public final void setFlag(int record, int key, int flag, int value) {
    // Setting flag 3 on value 5 stores 13; clearing flag 0 stores 4.
    int v = getValue(record, key);
    // Any value other than 1 clears the bit.
    setValue(record, (short) key, (short)(value == 1 ? v | 1 << flag : v & ~(1 << flag)));
  }

  public final void putString(String key, String value) {
    for( int i = 0; i < this.count; i++) {
      if(this.keys[i].equals(key)) {
        this.values[i] = value;
        return;
      }
    }
    // Capacity grows by 10 when full; it starts at 0, so the first put makes room for 10.
    if(this.count == this.capacity) {
      this.capacity += 10;
      String[] k = new String[this.capacity];
      String[] v = new String[this.capacity];
      for( int i = 0; i < this.count; i++) {
        k[i] = this.keys[i];
        v[i] = this.values[i];
      }
      this.keys = k;
      this.values = v;
    }
    this.keys[this.count] = key;
    this.values[this.count] = value;
    this.count++;
  }

  public final String getString(String key) {
    for( int i = 0; i < this.count; i++)
    {
      if(this.keys[i].equals(key))
      {
        return this.values[i];
      }
    }
    return "";
  }

  public final void writeStrings(DataOutputStream dataOutputStream) {
    try {
      // A 16-bit count, then each key and value in modified UTF-8; errors are printed and the
      // write stops part way.
      dataOutputStream.writeShort(this.count);
      for( int i = 0; i < this.count; i++) {
        dataOutputStream.writeUTF(this.keys[i]);
        dataOutputStream.writeUTF(this.values[i]);
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public final void readStrings(DataInputStream dataInputStream) {
    try {
      // capacity equals count, so the next new key grows the arrays; any read error, such as a
      // negative count, empties the map through clear.
      this.count = dataInputStream.readShort();
      this.capacity = this.count;
      this.keys = new String[this.count];
      this.values = new String[this.count];
      for( int i = 0; i < this.count; i++) {
        this.keys[i] = dataInputStream.readUTF();
        this.values[i] = dataInputStream.readUTF();
      }
    } catch(Exception e) {
      clear();
    }
  }

  public final void clear() {
    this.count = 0;
    this.capacity = 0;
    this.keys = null;
    this.values = null;
  }

  /**
   * Adds a row with id row and count 0 at the end of the record's slots.
   */
  public final void appendCell(int record, int row) {
    short[] tmp = new short[(records[record].slotCount + 1) * 26];
    if(records[record].slots != null) {
      System.arraycopy(records[record].slots, 0, tmp, 0, records[record].slotCount * 26);
    }
    records[record].slots = tmp;
    records[record].slots[records[record].slotCount * 26] = (short) row;
    records[record].slots[records[record].slotCount * 26 + 1] = 0;
    records[record].slotCount++;
  }

}
