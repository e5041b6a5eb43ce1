/*
 * A minimal old-style message with one optional string, field 3, used to test marshallers and
 * reflection against a hand-written ProtocolMessage. A null field marks the string as unset.
 * writeTo, getSerializedSize and merge all use the same wire form for field 3, so the bytes match
 * a generated message with that field.
 */
package com.google.appengine.repackaged.com.google.io.protocol;

import com.google.appengine.repackaged.com.google.protobuf.CodedInputStream;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;

import java.io.IOException;

/**
 * An old-style message for tests, wire-compatible with EntityV4.PartitionId's dataset_id.
 */
public class PartitionMessage extends ProtocolMessage<PartitionMessage> {
  /**
   * Both default-instance methods return this shared object; newInstance and clone give separate
   * messages.
   */
  private static final PartitionMessage DEFAULT_INSTANCE = new PartitionMessage();

  private String datasetId;

  public static PartitionMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public boolean hasDatasetId() {
    return datasetId != null;
  }

  public String getDatasetId() {
    // An unset id reads as the empty string, and hasDatasetId tells it apart from an id that was
    // set to "".
    return hasDatasetId() ? datasetId : "";
  }

  public PartitionMessage setDatasetId(String datasetId) {
    this.datasetId = datasetId;
    return this;
  }

  @Override
  public PartitionMessage newInstance() {
    return new PartitionMessage();
  }

  @Override
  public PartitionMessage clear() {
    datasetId = null;
    return this;
  }

  @Override
  protected boolean merge(CodedInputStream input) throws IOException {
    // readTag returns 0 at the end of input, which ends the loop.
    for (int tag = input.readTag(); tag != 0; tag = input.readTag()) {
      // 26 is (3 << 3) | 2: field 3 with the length-delimited wire type, the form that writeTo
      // produces.
      if (tag == 26) {
        datasetId = input.readString();
      } else if (!input.skipField(tag)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    if (hasDatasetId()) {
      output.writeString(3, datasetId);
    }
  }

  @Override
  public int getSerializedSize() {
    // The size counts the tag, the length varint and the UTF-8 bytes; for "ds" that is 1 + 1 + 2 =
    // 4.
    return hasDatasetId() ? CodedOutputStream.computeStringSize(3, datasetId) : 0;
  }

  @Override
  public PartitionMessage getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public boolean isInitialized() {
    return true;
  }
}
