// Stand-in for the Amazon In-App Purchasing SDK's GetUserIdResponse.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	/**
	 * Lacks Amazon's FAILED status and getUserId.
	 */
	public enum GetUserIdRequestStatus {
		SUCCESSFUL
	}

	private final GetUserIdRequestStatus mStatus;

	GetUserIdResponse(GetUserIdRequestStatus status) {
		mStatus = status;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return mStatus;
	}
}
