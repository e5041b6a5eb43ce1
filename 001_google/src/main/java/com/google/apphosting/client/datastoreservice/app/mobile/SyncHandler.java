/*
 * Serves the sync RPC, which combines an optional commit and an optional since-query in one
 * response. The since-query is validated and normalized first, then the commit is normalized and
 * run through the shared client, and finally the since-query runs. That query gets whatever
 * response byte budget the commit left, plus the commit response and the caller's full user id.
 * Required permission rises to READ_WRITE only when the commit carries mutations.
 */
package com.google.apphosting.client.datastoreservice.app.mobile;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core.ErrorProto;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core.Errors;
import com.google.apphosting.client.datastoreservice.app.EntityTranslator;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.CommitRequest;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.CommitResponse;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RequestHeader;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.ResponseHeader;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.SyncRequest;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.SyncResponse;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler.CallOptions;
import com.google.apphosting.client.serviceapp.RpcHandler.RequestPermissions;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.DatastoreV4.EntityResult;

/**
 * A Datastore Mobile sync RPC handler.
 */
public class SyncHandler extends DatastoreMobileRpcHandler<SyncRequest, SyncResponse> {

	/**
	 * Kept as a field as well as inside normAuthenticator so that call can look up the caller's
	 * full user id for the since-query.
	 */
	private final MobileEntityV4Normalizer entityNormalizer;

	/**
	 * Applied to both commit results and query results to convert them into the request format.
	 */
	private final Function<EntityResult, EntityResult> resultTransform;
	private final MobileV4NormAuthenticator normAuthenticator;
	private final DatastoreMobileValidator validator;

	protected SyncHandler(DatastoreMobileClient mobileClient,
			MobileEntityV4Normalizer entityNormalizer,
			Function<EntityResult, EntityResult> resultTransform,
			DatastoreMobileValidator validator,
			EntityTranslator.Format inputFormat) {
		super(mobileClient);
		this.entityNormalizer = entityNormalizer;
		this.resultTransform = resultTransform;
		this.normAuthenticator = new MobileV4NormAuthenticator(entityNormalizer, inputFormat);
		this.validator = validator;
	}

	@Override
	public Parser<SyncRequest> getParser() {
		return SyncRequest.PARSER;
	}

	@Override
	public Class<SyncRequest> getRequestClass() {
		return SyncRequest.class;
	}

	// Runs the optional commit first, then the optional since-query with the remaining response budget.
	@Override
	public SyncResponse call(CallOptions callOptions, SyncRequest req) throws RpcException {
		SyncResponse.Builder response = SyncResponse.newBuilder();

		// Stays null when the request has no commit; the byte budget and the since-query both
		// depend on that.
		CommitResponse commitResponse = null;
		DatastoreV4.RunQueryRequest normV4SinceQuery = null;
		// The since-query is checked before the commit runs, so a request that fails it writes nothing.
		if (req.hasSinceQueryRequest()) {
			validator.validateSinceQuery(req.getMinVersion(), req.getSinceQueryRequest());
			normV4SinceQuery =
				normAuthenticator.normalizeAndAuthenticateRunQueryRequest(req.getSinceQueryRequest());
		}

		// The normalized commit runs before the since-query, so the query can see what this sync
		// just wrote.
		if (req.hasCommitRequest()) {
			CommitRequest normalizedRequest =
				normAuthenticator.normalizeAndAuthenticateCommitRequest(req.getCommitRequest());
			commitResponse =
				datastoreClient.commit(callOptions, resultTransform,
					normalizedRequest);
			// The commit response is set on the response immediately, before the since-query runs.
			response.setCommitResponse(commitResponse);
		}

		if (req.hasSinceQueryRequest()) {
			// subtract off the max bytes used by the commit response from the max total bytes.
			int availableMaxBytes = callOptions.getMaxResponseBytes() -
				(commitResponse == null ? 0 : commitResponse.getSerializedSize());
			CallOptions queryCallOptions = new CallOptions(availableMaxBytes);

			// The query gets the min version, the caller's full user id, which may be null, and
			// the commit response, which may be null.
			DatastoreMobileClient.QueryResponseKey responseKey =
				datastoreClient.retrieveModifiedServerEntities(
					queryCallOptions, resultTransform, normV4SinceQuery, req.getMinVersion(),
					entityNormalizer.getFullUserId(), commitResponse);
			// Either part of the query result may be null; each field is set only when present, so
			// absent parts stay unset in the response.
			if (responseKey.getQueryResponse() != null) {
				response.setSinceQueryResponse(responseKey.getQueryResponse());
			}
			if (responseKey.getLastKey() != null) {
				response.setLastEntityKey(responseKey.getLastKey());
			}
		}

		return response.build();
	}

	@Override
	public SyncResponse makeError(Code errorCode, String message) {
		// Same error shape as runQuery: one error in the response header, with the code's name as
		// the code string.
		ErrorProto.Builder error = ErrorProto.newBuilder()
        .setDomain("util.error.Code")
        .setExternalErrorMessage(message)
        .setCode(errorCode.toString());
		return SyncResponse.newBuilder()
				.setHeader(ResponseHeader.newBuilder().setErrors(Errors.newBuilder().addError(error)))
				.build();
	}

	@Override
	public RequestPermissions getRequiredPermissions(SyncRequest request) {
		// An absent commit request reads as the protobuf default instance with no mutations, so a
		// pure query sync needs only READ.
		if (!request.getCommitRequest().getMutationList().isEmpty()) {
      return RequestPermissions.READ_WRITE;
		}
		return RequestPermissions.READ;
	}

	@Override
	@VisibleForTesting(productionVisibility = VisibleForTesting.Visibility.NONE)
	public SyncRequest deserializeWithHeader(byte[] body, RequestHeader hdr) throws InvalidProtocolBufferException {
		// Parses the body, then sets the separately supplied header on the sync request, replacing
		// any header the body carried.
		return getParser().parseFrom(body).toBuilder().setHeader(hdr).build();
	}

	@Override
	public MessageLite getRequestHeader(SyncRequest request) {
		return request.getHeader();
	}

}
