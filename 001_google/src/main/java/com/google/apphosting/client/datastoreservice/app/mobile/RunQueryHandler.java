/*
 * Serves the runQuery RPC. It checks that a query is present, then normalizes and authenticates
 * the request into a V4 RunQueryRequest through MobileV4NormAuthenticator. It runs the query
 * through the shared mobile client, applying resultTransform to results. The remaining overrides
 * give the handler framework its parser, request class, error response shape, required permission
 * and header access. A static helper copies the request's set fields into a
 * DatastoreService.RunQueryRequest.
 */
package com.google.apphosting.client.datastoreservice.app.mobile;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.common.base.Predicates;
import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core.ErrorProto;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core.Errors;
import com.google.apphosting.client.datastoreservice.app.EntityTranslator;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RequestHeader;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.ResponseHeader;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RunQueryRequest;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RunQueryResponse;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler.CallOptions;
import com.google.apphosting.client.serviceapp.RpcHandler.RequestPermissions;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.DatastoreV4.EntityResult;

/**
 * A Datastore Mobile runQuery RPC handler.
 */
class RunQueryHandler extends DatastoreMobileRpcHandler<RunQueryRequest, RunQueryResponse> {

	/**
	 * Converts each result's entity into the handler's request format, keeping its version.
	 */
	private final Function<EntityResult, EntityResult> resultTransform;
	private final MobileV4NormAuthenticator normAuthenticator;
	private final DatastoreMobileValidator validator;

	public RunQueryHandler(DatastoreMobileClient datastoreMobileClient,
			MobileEntityV4Normalizer entityNormalizer,
			Function<EntityResult, EntityResult> resultTransform,
			DatastoreMobileValidator validator, EntityTranslator.Format inputFormat) {
		super(datastoreMobileClient);
		this.resultTransform = resultTransform;
		// Built from the shared normalizer and this handler's input format, so request entities
		// are translated from the same format that results are returned in.
		this.normAuthenticator = new MobileV4NormAuthenticator(entityNormalizer, inputFormat);
		this.validator = validator;
	}

	@Override
	public RunQueryResponse call(CallOptions options, RunQueryRequest req)
			throws RpcException {
		// Validation runs before normalization, so a request with no query is rejected without
		// touching auth or the datastore.
		validator.validateQueryRequest(req);
		DatastoreV4.RunQueryRequest normV4Query = normAuthenticator.normalizeAndAuthenticateRunQueryRequest(req);
			// The query runs with a predicate that accepts every input, and only the query
			// response part of the client's result is returned.
			return datastoreClient.runQuery(options,
					resultTransform, normV4Query, Predicates.alwaysTrue()).getQueryResponse();
	}

	@Override
	public Parser<RunQueryRequest> getParser() {
		return RunQueryRequest.PARSER;
	}

	@Override
	public Class<RunQueryRequest> getRequestClass() {
		return RunQueryRequest.class;
	}

	@Override
	public DatastoreMobileService.RunQueryResponse makeError(Code errorCode, String message) {
		// Errors are reported in the response header with the code's name as a string, under the
		// "util.error.Code" domain.
		ErrorProto.Builder error = ErrorProto.newBuilder()
        .setDomain("util.error.Code")
        .setExternalErrorMessage(message)
        .setCode(errorCode.toString());
		// The error response carries only a header holding one error, with no query results.
		return RunQueryResponse.newBuilder()
				.setHeader(ResponseHeader.newBuilder().setErrors(Errors.newBuilder().addError(error)))
				.build();
	}

	/**
	 * Copies only the fields that are set, so unset fields stay unset rather than becoming empty
	 * defaults; the request header is not copied.
	 */
	public static DatastoreService.RunQueryRequest toDatastoreServiceRunQueryRequest(
			RunQueryRequest req) {
		DatastoreService.RunQueryRequest.Builder dsReq = DatastoreService.RunQueryRequest.newBuilder();
		if (req.hasPartitionId()) {
			dsReq.setPartitionId(req.getPartitionId());
		}
		if (req.hasQuery()) {
			dsReq.setQuery(req.getQuery());
		}
		if (req.hasReadOptions()) {
			dsReq.setReadOptions(req.getReadOptions());
		}
		if (req.hasGqlQuery()) {
			dsReq.setGqlQuery(req.getGqlQuery());
		}
		return dsReq.build();
	}

	@Override
	public RequestPermissions getRequiredPermissions(RunQueryRequest request) {
		// Every runQuery needs only read permission, regardless of the request contents.
		return RequestPermissions.READ;
	}

	@Override
	@VisibleForTesting(productionVisibility = VisibleForTesting.Visibility.NONE)
	public RunQueryRequest deserializeWithHeader(byte[] body, RequestHeader hdr) throws InvalidProtocolBufferException {
		// Parses the body, then sets the separately supplied header on the parsed request,
		// replacing any header the body carried.
		return getParser().parseFrom(body).toBuilder().setHeader(hdr).build();
	}

	@Override
	public MessageLite getRequestHeader(RunQueryRequest request) {
		return request.getHeader();
	}

}
