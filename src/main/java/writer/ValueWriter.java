package writer;

import java.io.IOException;

/**
 * Receives values written for individual attributes.
 * 
 */
public interface ValueWriter {
  /**
   * Writes out a value in the context of a particular attribute.
   * 
   * @param attribute the attribute for which this value is to be written
   * @param value the value to be written
   * @return the writer to continue with
   */
  ValueWriter writeObject(Attribute attribute, Object value) throws IOException;

  /**
   * Writes out a primitive value in the context of a particular attribute.
   * 
   * @param attribute the attribute for which this value is to be written
   * @param value the value to be written
   * @return the writer to continue with
   */
  ValueWriter writeBoolean(Attribute attribute, boolean value) throws IOException;


  /**
   * Writes out a primitive value in the context of a particular attribute.
   * 
   * @param attribute the attribute for which this value is to be written
   * @param value the value to be written
   * @return the writer to continue with
   */
  ValueWriter writeInt(Attribute attribute, int value) throws IOException;


  /**
   * Writes out a primitive value in the context of a particular attribute.
   * 
   * @param attribute the attribute for which this value is to be written
   * @param value the value to be written
   * @return the writer to continue with
   */
  ValueWriter writeLong(Attribute attribute, long value) throws IOException;
}
