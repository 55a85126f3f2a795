/*
 * Creates and configures the request objects for the platform's REST endpoints, binding each one
 * to this factory's request context. Most methods only construct a request and set its fields,
 * leaving the caller to run execute. readProfile, the downloadProfile overloads and
 * canDownloadEclipseExecutable run their requests directly. downloadProfile first reads the
 * profile's metadata, and readProfile may resolve an upstream profile, before the setup file is
 * downloaded. Requests that act for the user take the session token or the session email from the
 * application.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.model.Feature;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.p2.AbstractP2RepositoryManager;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;
import de.ixveza.platform.analytics.UsageEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.client.HttpResponseException;

public class ProfilesRequestFactory extends BasicPlatformRequestFactory {

	public ProfilesRequestFactory(HttpRequestContext context) {
		super(context);
	}

	public ProfilesRequestFactory(ApplicationInterface application) {
		super(application);
	}

	public Profile downloadProfile(String profileId) throws IOException {
		// A null version is passed on to the three-argument overload.
		return downloadProfile(profileId, null);
	}

	/**
	 * Two round trips are made: readProfile loads the profile, including any upstream lookup, and
	 * a setup download is then built for the given id and version. The result is the profile held
	 * by the setup request after it ran, not necessarily the object read first.
	 */
	public Profile downloadProfile(String profileId, String profileVersion) throws IOException {
		Profile profile = readProfile(profileId);
		DownloadProfileSetupRequest setupRequest = createDownloadProfileSetupRequest(profile, profileId, profileVersion);
		setupRequest.execute();
		return setupRequest.getProfile();
	}

	/**
	 * Skips the metadata read and downloads the setup for an already loaded profile under its own
	 * id.
	 */
	public Profile downloadProfile(Profile profile) throws IOException {
		DownloadProfileSetupRequest setupRequest = createDownloadProfileSetupRequest(profile);
		setupRequest.execute();
		return setupRequest.getProfile();
	}

	/**
	 * Loads a profile by id and, when it names an upstream that is not marked deleted, fetches
	 * that upstream in a second request and stores the result on the profile.
	 */
	public Profile readProfile(String id) throws IOException {
		Profile profile = createGetProfileRequest(id).execute();
		Profile upstream = profile.getUpstream();
		if (upstream != null && !upstream.isDeleted()) {
			try {
				upstream = createGetProfileRequest(upstream.getId()).execute();
				profile.setUpstream(upstream);
			} catch (HttpResponseException e) {
				// A 403 on the upstream is tolerated: it is logged and the profile keeps the
				// upstream reference it came with. Any other HTTP status is rethrown.
				if (e.getStatusCode() == 403) {
					getApplication().log(Level.WARNING, "Failed to read upstream of profile. Id: {0}, Upstream Id: {1}. Reason: {2}", profile.getId(), upstream.getId(), e.getMessage());
				} else throw e;
			} catch (FileNotFoundException e) {
				// A missing upstream is tolerated only for private profiles. For a public profile
				// it is logged as partially deleted and the exception propagates.
				if (profile.isPrivate()) {
					getApplication().log(Level.WARNING, "Failed to read upstream of profile. Id: {0}, Upstream Id: {1}. Reason: {2}", profile.getId(), upstream.getId(), e.getMessage());
				} else {
					getApplication().log(Level.WARNING, "Partially deleted profile. Id: {0}, Upstream Id: {1}. Reason: {2}", profile.getId(), upstream.getId(), e.getMessage());
					throw e;
				}
			}
		}
		return profile;
	}
	
	/**
	 * Any exception from the check is logged and reported as false, so callers never see a
	 * communication failure.
	 */
	public boolean canDownloadEclipseExecutable() {
		try {
			createCanCommunicateRequest().execute();
			return createCanCommunicateRequest().execute().booleanValue();
		} catch (Exception e) {
			getApplication().log(Level.WARNING, "Cannot communicate with Server", e);
		}
		return false;
	}

	public DownloadEclipseExecutableArchiveRequest createDownloadEclipseExecutableArchiveRequest(String executableReference, File targetFile) {
		return new DownloadEclipseExecutableArchiveRequest(getRequestContext()).setExecutable(executableReference).setLocalFile(targetFile);
	}

	public CheckExtendedFunctionalityRequest createCheckExtendedFunctionalityRequest(String email) {
		return new CheckExtendedFunctionalityRequest(getRequestContext()).setEmail(email);
	}

	public AccountMarkForDeletionRequest createMarkAccountForDeletionRequest() {
		// The cast is needed because setToken's declared return type is not the concrete request
		// class.
		return (AccountMarkForDeletionRequest) new AccountMarkForDeletionRequest(getRequestContext()).setToken(getApplication().getSessionToken());
	}

	public AccountReactivationRequest createAccountReactivationRequest() {
		return (AccountReactivationRequest) new AccountReactivationRequest(getRequestContext()).setToken(getApplication().getSessionToken());
	}

	/**
	 * Carries both the session token and the current session's account, unlike the other account
	 * requests, which take only the token.
	 */
	public AccountDisabledDetailsReactivationRequest createGetAccountDisabledDetailsRequest() {
		AccountDisabledDetailsReactivationRequest request = new AccountDisabledDetailsReactivationRequest(getRequestContext());
		request.setToken(getApplication().getSessionToken());
		request.setAccount(getApplication().getModel().getSession().getAccount());
		return request;
	}

	public AccountAcceptedTermsRequest createGetAccountAcceptedTermsRequest() {
		AccountAcceptedTermsRequest request = new AccountAcceptedTermsRequest(getRequestContext());
		request.setToken(getApplication().getSessionToken());
		return request;
	}

	/**
	 * Uses the logged-in session's email; the overload below takes an explicit one.
	 */
	public GetProfilesRequest createGetProfilesRequest() {
		return createGetProfilesRequest(getApplication().getSessionEmail());
	}

	public GetProfilesRequest createGetProfilesRequest(String email) {
		return new GetProfilesRequest(getRequestContext(), email);
	}

	public GetProfileRequest createGetProfileRequest(String profileId) {
		return new GetProfileRequest(getRequestContext(), profileId);
	}

	public GetFeaturedProfileRequest createGetFeaturedProfileRequest(String features) {
		return new GetFeaturedProfileRequest(getRequestContext(), "", features);
	}

	public GetProfileInformationRequest createGetProfileInformationRequest(String profileId, Integer version) {
		return new GetProfileInformationRequest(getRequestContext(), profileId, version);
	}

	public GetProfileVersionsRequest createGetProfileVersionsRequest(String profileId) {
		return new GetProfileVersionsRequest(getRequestContext(), profileId);
	}

	public DownloadProfileSetupRequest createDownloadProfileSetupRequest(Profile profile) {
		return new DownloadProfileSetupRequest(getRequestContext(), profile.getId()).setProfile(profile);
	}

	public DownloadProfileSetupRequest createDownloadProfileSetupRequest(Profile profile, String profileId, String profileVersion) {
		return new DownloadProfileSetupRequest(getRequestContext(), profileId, profileVersion).setProfile(profile);
	}

	/**
	 * Convenience overload that downloads a given version of the profile under the profile's own
	 * id.
	 */
	public DownloadProfileSetupRequest createDownloadProfileSetupRequest(Profile profile, String profileVersion) {
		return createDownloadProfileSetupRequest(profile, profile.getId(), profileVersion);
	}

	public UploadProfileRequest createUploadProfileRequest(Profile profile, String email) {
		return new UploadProfileRequest(getRequestContext()).setProfile(profile).setEmail(email);
	}

	public UploadProfileSetupRequest createUploadProfileSetupRequest(Profile profile) {
		// The profile's id goes into the request's constructor and the profile itself is set
		// separately, so both must describe the same profile.
		UploadProfileSetupRequest request = new UploadProfileSetupRequest(getRequestContext(), profile.getId());
		request.setProfile(profile);
		return request;
	}

	public UploadProfileWithSetupRequest createUploadProfileWithSetupRequest(Profile profile) {
		UploadProfileWithSetupRequest request = new UploadProfileWithSetupRequest(getRequestContext(), profile.getId());
		request.setProfile(profile);
		return request;
	}

	public DeleteProfileRequest createDeleteProfileRequest(Profile profile) {
		return new DeleteProfileRequest(getRequestContext(), profile.getId()).setProfile(profile);
	}

	public CheckProfileAccessRequest createCheckProfileAccessRequest(String profileId) {
		return new CheckProfileAccessRequest(getRequestContext(), profileId);
	}

	public CountProfileInstallationRequest createCountProfileInstallationRequest(String profileId, boolean success) {
		return new CountProfileInstallationRequest(getRequestContext()).setId(profileId).setSuccess(success);
	}

	public UploadLauncherStatisticsRequest createUploadLauncherStatisticsRequest(String email, String uuid, List<? extends UsageEvent> events) {
		// Batch variant: sends a list of events as JSON, tagged with the given email and uuid.
		return new UploadLauncherStatisticsRequest(getRequestContext()).setEmail(email).setUuid(uuid).setIsJson(true).setEvents(events);
	}

	public UploadLauncherStatisticsRequest createUploadLauncherStatisticsRequest(UsageEvent event) {
		// Single-event variant: email and uuid are explicitly null and the JSON flag is off,
		// unlike the batch variant above.
		return new UploadLauncherStatisticsRequest(getRequestContext()).setEmail(null).setUuid(null).setIsJson(false).setSingleEvent(event);
	}

	public UploadClientHealthcheckRequest createUploadClientHealthcheckRequest(String uuid, String email, String problemDescription, String startupTrace) {
		return new UploadClientHealthcheckRequest(getRequestContext()).setUuid(uuid).setProblemDescription(problemDescription).setEmail(email).setStartupTrace(startupTrace);
	}

	public UploadLauncherDownloadedRequest createReportLauncherDownloadedRequest(String data) {
		// The raw data is wrapped as a form field, for example "abc" becomes "value=abc".
		data = "value=" + data;
		return new UploadLauncherDownloadedRequest(getRequestContext()).setValue(data);
	}

	public SendReportRequest createSendReportRequest(String description, String details, String email, boolean sendCopy, SendReportRequest.ReportType reportType) {
		return new SendReportRequest(getRequestContext()).setDescription(description).setDetails(details).setEmail(email).setSendCopy(sendCopy).setReportType(reportType);
	}

	public SendAutomaticErrorReportRequest createSendAutomaticErrorReportRequest(Map<String, String> params) {
		return new SendAutomaticErrorReportRequest(getRequestContext()).setParameters(params);
	}

	public ReadUsageDataRequest createReadUsageDataRequest() {
		// Defaults to the logged-in session's email.
		return createReadUsageDataRequest(getApplication().getSessionEmail());
	}
	
	public ReadUsageDataRequest createReadUsageDataRequest(String email) {
		return new ReadUsageDataRequest(getRequestContext(), email);
	}

	public ReadFiredNotificationsRequest createReadFiredNotificationsRequest() {
		// Defaults to the logged-in session's email.
		return createReadFiredNotificationsRequest(getApplication().getSessionEmail());
	}
	
	public ReadFiredNotificationsRequest createReadFiredNotificationsRequest(String email) {
		return new ReadFiredNotificationsRequest(getRequestContext(), email);
	}
	
	public ReadErrorReportConfigurationRequest createReadErrorReportConfigurationRequest() {
		return new ReadErrorReportConfigurationRequest(getRequestContext());
	}

	public ReadBuildTimestampRequest createReadBuildTimestampRequest(String url) {
		return new ReadBuildTimestampRequest(getRequestContext(), url);
	}

	public GetRemoteVersionRequest createGetRemoteVersionRequest(String buildVersionUrl, long launcherVersion, OSGiVersion localVersion) {
		// Both the launcher version and the local OSGi version are set on the request before it is
		// returned.
		return new GetRemoteVersionRequest(getRequestContext(), buildVersionUrl).setLauncherVersion(launcherVersion).setLocalVersion(localVersion);
	}
	
	/**
	 * The handler decides how the repository stream is turned into a T; this factory only passes
	 * it through.
	 */
	public <T> P2RepositoryRequest<T> createP2RepositoryRequest(String repositoryUrl, AbstractP2RepositoryManager.StreamHandler<T> handler) {
		return new P2RepositoryRequest<T>(getRequestContext(), repositoryUrl, handler);
	}

	public SendUninstallFeedbackRequest createSendUninstallFeedbackRequest(String chosenOption, String email, String text, String details) {
		SendUninstallFeedbackRequest request = new SendUninstallFeedbackRequest(getRequestContext());
		request.setChosenOption(chosenOption);
		request.setEmail(email);
		request.setText(text);
		request.setDetails(details);
		return request;
	}
	
	/**
	 * Returns the request through its RequestTemplate type, so callers see only its List<Feature>
	 * result.
	 */
	public RequestTemplate<List<Feature>> createFetchAllActiveFeaturesRequest() {
		return new FetchAllActiveFeaturesRequest(getRequestContext());
	}

}
