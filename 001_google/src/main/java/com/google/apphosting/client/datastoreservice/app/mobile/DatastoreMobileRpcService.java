/*
 * Wires up the mobile datastore RPCs by building one DatastoreMobileClient and one
 * MobileEntityV4Normalizer per service instance and sharing them between a sync handler and a
 * runQuery handler. registerService then registers both handlers under service "datastoremobile",
 * version "v1beta1". The client is given a result transform into DatastoreClient.INTERNAL_FORMAT.
 * Each handler gets its own transform into the request format, which is V1BETA3 at registration.
 */
package com.google.apphosting.client.datastoreservice.app.mobile;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.apphosting.client.datastoreservice.app.DatastoreClient;
import com.google.apphosting.client.datastoreservice.app.EntityTranslator;
import com.google.apphosting.client.datastoreservice.app.InternDatastoreRpcService;
import com.google.apphosting.client.serviceapp.AuthService;
import com.google.apphosting.client.serviceapp.RpcService;
import com.google.apphosting.client.serviceapp.ServiceRegistry;
import com.google.apphosting.datastore.DatastoreV4.EntityResult;
import com.google.apphosting.datastore.EntityV4;

/**
 * {@link RpcService} implementing the DatastoreMobile RPCs sync and runQuery.
 */
@VisibleForTesting(productionVisibility = VisibleForTesting.Visibility.PACKAGE_PRIVATE)
public class DatastoreMobileRpcService implements RpcService {

  // Converts the entity of each result to the given format, keeping the result's version.
  private Function<EntityResult, EntityResult> newResultTransformWithVersion(
      final EntityTranslator.Format format) {
    return new Function<EntityResult, EntityResult>() {
      @Override
      public EntityResult apply(EntityResult input) {
        // Only the entity is converted; a fresh builder is used, so no other field of the input
        // result is carried over except the version below.
        EntityV4.Entity entity = format.convert(input.getEntity());
        EntityResult.Builder result = EntityResult.newBuilder().setEntity(entity);
        // The version is copied only when the input has one, so unversioned results stay
        // unversioned instead of getting a default version.
        if (input.hasVersion()) {
          result.setVersion(input.getVersion());
        }
        return result.build();
      }
    };
  }

  private final DatastoreMobileClient mobileClient;
  private final MobileEntityV4Normalizer entityNormalizer;

  public DatastoreMobileRpcService(String datasetId, AuthService authService) {
    // Production path: creates a new InternDatastoreRpcService for each service instance; the
    // second constructor lets tests inject one.
    this(datasetId, new InternDatastoreRpcService(), authService);
  }

  @VisibleForTesting
  public DatastoreMobileRpcService(
      String datasetId, InternDatastoreRpcService internDatastoreRpcService,
      AuthService authService) {
    // Both handlers share this client; its own transform targets the internal format, separate
    // from the per-handler transforms built in newSyncHandler and newRunQueryHandler.
    this.mobileClient =
        new DatastoreMobileClient(
            new DatastoreClient(internDatastoreRpcService),
            newResultTransformWithVersion(DatastoreClient.INTERNAL_FORMAT),
            DatastoreMobileValidator.DEFAULT);
    // The normalizer gets the dataset id used for keys that lack one, and the auth service used to
    // resolve the caller's user id.
    this.entityNormalizer =
        new MobileEntityV4Normalizer(
            EntityTranslator.DEFAULT,
            DatastoreClient.INTERNAL_FORMAT,
            datasetId, authService);
  }

  @Override
  public void registerService(ServiceRegistry registry) {
    // Handlers are created with the V1BETA3 format, which sets both their input translation and
    // the format of the results they return.
    SyncHandler syncHandler = newSyncHandler(EntityTranslator.Format.V1BETA3);

    registry.registerHandler(
        "datastoremobile", "v1beta1",
        "sync", syncHandler);

    RunQueryHandler runQueryHandler = newRunQueryHandler(EntityTranslator.Format.V1BETA3);
    registry.registerHandler(
        "datastoremobile", "v1beta1", "runQuery",
        runQueryHandler);
  }

  @VisibleForTesting
  SyncHandler newSyncHandler(EntityTranslator.Format format) {
    // Each call builds a new transform for the given format, while the client, normalizer and
    // validator instances are shared.
    return new SyncHandler(mobileClient, entityNormalizer,
        newResultTransformWithVersion(format), DatastoreMobileValidator.DEFAULT, format);
  }

  @VisibleForTesting
  RunQueryHandler newRunQueryHandler(EntityTranslator.Format format) {
    return new RunQueryHandler(mobileClient, entityNormalizer,
        newResultTransformWithVersion(format), DatastoreMobileValidator.DEFAULT, format);
  }

}
