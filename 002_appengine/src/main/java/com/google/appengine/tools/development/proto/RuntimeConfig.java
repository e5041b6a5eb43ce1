package com.google.appengine.tools.development.proto;

/**
 * Outer class of {@code apphosting/tools/devappserver2/runtime_config.proto}. It builds the file
 * descriptor from its serialized form and hands CloudSQL and JavaConfig their message descriptors
 * and field accessor tables.
 */
public final class RuntimeConfig {
  private RuntimeConfig() {}

  static com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor
      internal_static_apphosting_tools_devappserver2_CloudSQL_descriptor;
  static com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_apphosting_tools_devappserver2_CloudSQL_fieldAccessorTable;
  static com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor
      internal_static_apphosting_tools_devappserver2_JavaConfig_descriptor;
  static com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_apphosting_tools_devappserver2_JavaConfig_fieldAccessorTable;

  static {
    String[] descriptorData = {
      "\n3apphosting/tools/devappserver2/runtime_config.proto\u0012\u001eapphosting.tools.devap"
      + "pserver2\"t\n\bCloudSQL\u0012\u0012\n\nmysql_host\u0018\u0001 \u0002(\t\u0012\u0012\n\nmysql_port\u0018\u0002 \u0002"
      + "(\u0005\u0012\u0012\n\nmysql_user\u0018\u0003 \u0002(\t\u0012\u0016\n\u000emysql_password\u0018\u0004 \u0002(\t\u0012\u0014"
      + "\n\fmysql_socket\u0018\u0005 \u0001(\t\"\u001e\n\nJavaConfig\u0012\u0010\n\bjvm_args\u0018\u0001 \u0003(\tB?\n,"
      + "com.google.appengine.tools.development.protoB\rRuntimeConfigP\u0001"
    };
    com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          @Override
          public com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor root) {
            // The accessor tables take the camel-case names of the messages' has/get/set methods.
            internal_static_apphosting_tools_devappserver2_CloudSQL_descriptor =
                root.getMessageTypes().get(0);
            internal_static_apphosting_tools_devappserver2_CloudSQL_fieldAccessorTable =
                new com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                    internal_static_apphosting_tools_devappserver2_CloudSQL_descriptor,
                    new String[] {"MysqlHost", "MysqlPort", "MysqlUser", "MysqlPassword", "MysqlSocket"});
            internal_static_apphosting_tools_devappserver2_JavaConfig_descriptor =
                root.getMessageTypes().get(1);
            internal_static_apphosting_tools_devappserver2_JavaConfig_fieldAccessorTable =
                new com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                    internal_static_apphosting_tools_devappserver2_JavaConfig_descriptor,
                    new String[] {"JvmArgs"});
            return null;
          }
        };
    com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
        descriptorData,
        RuntimeConfig.class,
        new String[0],
        new String[0], assigner);
  }
}
