/*
 * Runs a short demonstration of several libraries and prints each result. It turns the flags
 * declared in ServerFlags into XML and parses that XML back into a sorted map of descriptions,
 * sets a policy-valued flag from text, and collects name/value flag pairs. It round-trips two
 * numbers through marshallers, builds and reads a CloudSQL message by field name, serializes and
 * reparses a JavaConfig, and prints the first message type of five descriptor files. The steps
 * share no state beyond locals of main, so any one can be removed or reordered alone.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import com.google.appengine.api.socket.proto2api.SocketServicePbInternalDescriptors;
import com.google.appengine.repackaged.com.google.common.flags.ext.ChannelPickupPolicyFlag;
import com.google.appengine.repackaged.com.google.io.base.Marshallers;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.MessageLiteOrBuilder;
import com.google.appengine.repackaged.com.google.protobuf.contrib.MessageReflector;
import com.google.appengine.tools.development.proto.CloudSQL;
import com.google.appengine.tools.development.proto.JavaConfig;
import com.google.apphosting.api.logservice.proto2api.LogServicePbInternalDescriptors;
import com.google.apphosting.api.proto2api.UserServicePbInternalDescriptors;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileServiceInternalDescriptors;
import com.google.apphosting.client.datastoreservice.proto.DatastoreServiceInternalDescriptors;
import com.google.net.rpc3.client.loadbalancer.ChannelPickupPolicy;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * The library example: calls the flags library, the marshallers, the message reflector, the
 * config messages and the descriptor classes on the input it states, and prints what came back.
 * It sits in the flags package because XmlSupport is package-private.
 */
public final class LibraryExample {

  /** The flags whose descriptions go to XML and back. */
  static final class ServerFlags {
    /**
     * ServerFlags declares just this flag, with 8080 as its default and the help text as its doc.
     */
    @FlagSpec(help = "Port to listen on")
    static final Flag<Integer> FLAG_PORT = new Flag<Integer>(8080) {
      @Override
      protected Integer parse(String text) {
        // Integer.valueOf throws NumberFormatException on text that is not a decimal int, such as
        // "80x" or "", so a bad value fails here instead of yielding a number.
        return Integer.valueOf(text);
      }
    };
  }

  public static void main(String[] args) throws Exception {
    // discoverFlags takes the class name as a string, and getName gives the binary name of the
    // nested class, LibraryExample$ServerFlags, with a $ rather than a dot.
    String xml = XmlSupport.toXml(XmlSupport.discoverFlags(ServerFlags.class.getName()));
    // trim drops surrounding whitespace such as a trailing newline, so the label and the XML print
    // on one line.
    System.out.println("flags of ServerFlags as XML: " + xml.trim());
    // A TreeMap keeps the descriptions sorted by key, so the loop below prints in a stable order
    // whatever order fromXml adds them in.
    Map<String, FlagDescription> read = new TreeMap<>();
    // fromXml reads a stream, so the XML string is encoded back to UTF-8 bytes; the results land
    // in the map passed in, which the loop then reads.
    XmlSupport.fromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), read);
    for (FlagDescription d : read.values()) {
      System.out.println("  read back: " + d + " type=" + d.getType() + " doc=" + d.getDoc());
    }

    // RANDOM is only the starting value; the next call replaces it from text.
    ChannelPickupPolicyFlag policy = new ChannelPickupPolicyFlag(ChannelPickupPolicy.RANDOM);
    // The first argument is the flag's name; get() on the next line shows whether the text
    // replaced RANDOM.
    policy.setFromString("policy", "LEAST_LOADED");
    System.out.println("policy flag set from \"LEAST_LOADED\": " + policy.get());

    FlagValues values = new FlagValues();
    values.addFlag("port", "80");
    // verbose gets an empty value, so the printed array shows how a flag without a value is
    // written out.
    values.addFlag("verbose", "");
    System.out.println("flag values (port=80, verbose=\"\"): "
        + Arrays.toString(values.getAllFlagsAsStringArray()));

    // toByteArray runs each marshaller on its value, and the print lines unmarshal those same
    // bytes from a fresh ByteBuffer, so each line shows an encoding next to the value it decodes
    // to.
    byte[] bigEndian = Marshallers.toByteArray(Marshallers.BIG_ENDIAN_INTEGER_MARSHALLER, 1);
    byte[] varLong = Marshallers.toByteArray(Marshallers.VAR_LONG_MARSHALLER, 300L);
    System.out.println("1 as a big-endian int: " + Arrays.toString(bigEndian) + " -> "
        + Marshallers.BIG_ENDIAN_INTEGER_MARSHALLER.unmarshal(ByteBuffer.wrap(bigEndian)));
    System.out.println("300 as a var long: " + Arrays.toString(varLong) + " -> "
        + Marshallers.VAR_LONG_MARSHALLER.unmarshal(ByteBuffer.wrap(varLong)));

    // The builder is held only as MessageLiteOrBuilder; every field below is set and read by its
    // proto field name and a Java type, with no generated setter called.
    MessageLiteOrBuilder builder = MessageReflector.newBuilder(CloudSQL.class);
    MessageReflector.set(String.class, "mysql_host", builder, "localhost");
    MessageReflector.set(Integer.class, "mysql_port", builder, 3306);
    MessageReflector.set(String.class, "mysql_user", builder, "root");
    MessageReflector.set(String.class, "mysql_password", builder, "secret");
    CloudSQL cloudSql = (CloudSQL) MessageReflector.build(builder);
    // mysql_socket is never set above, so has shows how an unset field reads, next to the host and
    // port that were set.
    System.out.println("CloudSQL set by field name (localhost, 3306, root, secret): mysql_host="
        + MessageReflector.get(String.class, "mysql_host", cloudSql) + " mysql_port="
        + MessageReflector.get(Integer.class, "mysql_port", cloudSql) + " has mysql_socket="
        + MessageReflector.has(String.class, "mysql_socket", cloudSql));

    // addJvmArgs appends to a repeated field, which keeps insertion order: -Xmx1g, then -ea.
    JavaConfig javaConfig = JavaConfig.newBuilder().addJvmArgs("-Xmx1g").addJvmArgs("-ea").build();
    byte[] bytes = javaConfig.toByteArray();
    System.out.println("JavaConfig [-Xmx1g, -ea]: " + bytes.length + " bytes, parsed back "
        + JavaConfig.parseFrom(bytes).getJvmArgsList());

    // get(0) below assumes each of these files declares at least one message; on a file with none
    // it throws IndexOutOfBoundsException.
    for (FileDescriptor file : new FileDescriptor[] {
        SocketServicePbInternalDescriptors.descriptor,
        LogServicePbInternalDescriptors.descriptor,
        UserServicePbInternalDescriptors.descriptor,
        DatastoreServiceInternalDescriptors.descriptor,
        DatastoreMobileServiceInternalDescriptors.descriptor}) {
      System.out.println("descriptor " + file.getName() + ": first message "
          + file.getMessageTypes().get(0).getFullName());
    }
  }
}
