package com.google.apphosting.api.proto2api;

    public final class UserServicePbInternalDescriptors {

        public static com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor descriptor;

        static {
        String[] descriptorData = {"\n!apphosting/api/user_service.proto\u0012\napphosting\"\u0099\u0001\n\u0010UserServiceError\"\u0084\u0001\n\tErrorCode\u0012\u0006\n\u0002OK\u0010\0\u0012\u0019\n\u0015REDIRECT_URL_TOO_LONG\u0010\u0001\u0012\u000f\n\u000bNOT_ALLOWED\u0010\u0002\u0012\u0017\n\u0013OAUTH_INVALID_TOKEN\u0010\u0003\u0012\u0019\n\u0015OAUTH_INVALID_REQUEST\u0010\u0004\u0012\u000f\n\u000bOAUTH_ERROR\u0010\u0005\"c\n\u0015CreateLoginURLRequest\u0012\u0017\n\u000fdestination_url\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bauth_domain\u0018\u0002 \u0001(\t\u0012\u001c\n\u0012federated_identity\u0018\u0003 \u0001(\t:\0\"+\n\u0016CreateLoginURLResponse\u0012\u0011\n\tlogin_url\u0018\u0001 \u0002(\t\"F\n\u0016CreateLogoutURLRequest\u0012\u0017\n\u000fdestination_url\u0018\u0001 \u0002(\t",
                "\u0012\u0013\n\u000bauth_domain\u0018\u0002 \u0001(\t\"-\n\u0017CreateLogoutURLResponse\u0012\u0012\n\nlogout_url\u0018\u0001 \u0002(\t\"W\n\u0013GetOAuthUserRequest\u0012\r\n\u0005scope\u0018\u0001 \u0001(\t\u0012\u000e\n\u0006scopes\u0018\u0002 \u0003(\t\u0012!\n\u0019request_writer_permission\u0018\u0003 \u0001(\b\"\u00c1\u0001\n\u0014GetOAuthUserResponse\u0012\r\n\u0005email\u0018\u0001 \u0002(\t\u0012\u000f\n\u0007user_id\u0018\u0002 \u0002(\t\u0012\u0013\n\u000bauth_domain\u0018\u0003 \u0002(\t\u0012\u001b\n\u0011user_organization\u0018\u0004 \u0001(\t:\0\u0012\u0017\n\bis_admin\u0018\u0005 \u0001(\b:\u0005false\u0012\u0013\n\tclient_id\u0018\u0006 \u0001(\t:\0\u0012\u000e\n\u0006scopes\u0018\u0007 \u0003(\t\u0012\u0019\n\u0011is_project_writer\u0018\b \u0001(\b\"\u001c\n\u001aCheckOAuthSignatureRequest\"9\n\u001bCheckOAuthSig",
                "natureResponse\u0012\u001a\n\u0012oauth_consumer_key\u0018\u0001 \u0002(\t2\u0085\u0003\n\u000bUserService\u0012Y\n\u000eCreateLoginURL\u0012!.apphosting.CreateLoginURLRequest\u001a\".apphosting.CreateLoginURLResponse\"\0\u0012\\\n\u000fCreateLogoutURL\u0012\".apphosting.CreateLogoutURLRequest\u001a#.apphosting.CreateLogoutURLResponse\"\0\u0012S\n\fGetOAuthUser\u0012\u001f.apphosting.GetOAuthUserRequest\u001a .apphosting.GetOAuthUserResponse\"\0\u0012h\n\u0013CheckOAuthSignature\u0012&.apphosting.CheckOAuthSignatureRequest\u001a'.apphos",
                "ting.CheckOAuthSignatureResponse\"\0B0\n\u0019com.google.apphosting.api\u0010\u0002 \u0001(\u0001B\rUserServicePb"
        };
            com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                    new com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                        @Override
                        public com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry assignDescriptors(
                                com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor root) {
                            descriptor = root;
                            return null;
                        }
                    };
            com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                    UserServicePbInternalDescriptors.class,
                    new String[0],
                    new String[0], assigner);
        }
    }
