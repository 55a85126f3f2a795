package de.ixveza.eclipse.launcher.communication;

public final class OomphCommunicationInterface {
  
  private OomphCommunicationInterface() {
    throw new UnsupportedOperationException();
  }
  
  public static final String MIMETYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
  
  public static final String FEEDBACK_CONTENT_TYPE = "text/plain";

  // ... base query path
  public static final String BASE_PATH = "/oomph/{0}/";
  
  // ... query commands
  
  /** ... to get/submit commands */
  public static final String COMMAND_REQUEST_URL="command";
  /** ... to send feedback on commands */
  public static final String COMMAND_FEEDBACK_URL="command/{0}/{1}";
  
  // ... status questions
  public static final String STATUS_STOPPED = "stopped";
  public static final String STATUS_STARTED = "started";
  public static final String STATUS_TIME_PARAMETER = "time";
  // ... commands
  public static final String COMMAND_ID_PARAMETER = "id";
  public static final String COMMAND_PARAMETER = "command";
  public static enum Command{
    INSTALL,
    STOP,
    ABORT
  }
  public static final String CREDENTIALS_AUTHENTICATION_SUCCESS = "success";
  // ... commands data
  public static final String CREDENTIALS_AUTH_PARAMETER_PREFIX = "authentication";
  public static final String CREDENTIALS_PASSWORD_PARAMETER_PREFIX = "password";
  public static final String CREDENTIALS_USERNAME_PARAMETER_PREFIX = "username";
  
  // ... handshake
  public static final String HANDSHAKE_PUBLICKEY_PARAMETER = "publicKey";
  // ... crypting
  public static final String CRYPT_ALGORITHM = "DES";
  public static final String CRYPT_SESSION_CIPHER = CRYPT_ALGORITHM +"/CBC/PKCS5Padding";
  public static final String CRYPT_DATA_CIPHER = CRYPT_ALGORITHM +"/ECB/PKCS5Padding";
  public static final String CRYPT_DATA_PARAMETER = "data";
  public static final String CRYPT_PARAMETERS_PARAMETER = "parameters";
  
  // ... network problem
  public static final String NETWORK_PROBLEM_CANRETRY_PARAMETER = "canRetry";
  public static final String NETWORK_PROBLEM_CANPROCEED_PARAMETER = "canProceed";
  public static final String NETWORK_PROBLEM_MESSAGE_PARAMETER = "message";
  public static final String NETWORK_PROBLEM_RESPONSE_PARAMETER = "response";

  // ... feedback
  public static enum FeedbackType{
    /** ... returned when someone external cancels the installation */
    CANCELLED,
    /** ... returned when installation was finished successfully */
    DONE,
    /** ... returned when a new info was created */
    INFO,
    /** ... returned when a new error was created */
    ERROR,
    /** ... returned when the installation makes progress */
    PROGRESS,
    /** ... returned when an error happens during installation */
    FAILED,
    /** ... returned when a network problem occurs during installation */
    NETWORKPROBLEM
  }
  
  // ... "install" command
  public static final String INSTALL_OFFLINE_PARAMETER = "offline";
  public static final String INSTALL_POOL_PARAMETER = "pool";
  public static final String INSTALL_REPOSITORIES_PARAMETER = "repositories";
  public static final String INSTALL_ECLIPSE_PARAMETER = "eclipse";
  public static final String INSTALL_WORKSPACE_PARAMETER = "workspace";
  public static final String INSTALL_NAME_PARAMETER = "name";
  public static final String INSTALL_LEGACY_SOURCEFILE_PARAMETER = "source";
  public static final String INSTALL_SOURCEFILE_PARAMETER = "sourceFile";
  public static final String INSTALL_SOURCEID_PARAMETER = "sourceId";
  public static final String INSTALL_RESULT_ECLIPSE_PARAMETER = "eclipse";
  public static final String INSTALL_RESULT_WORKSPACE_PARAMETER = "workspace";
  public static final String INSTALL_RESULT_STATUS = "status";
  public static final String INSTALL_RESULT_MISSING_REQUIREMENTS = "missingRequirements";

  // ... defaults
  /** error status code in response message, default: "error" */
  public static final String FAILURE_ERROR_CODE = "error";
  /** error message in response message, default: "message" */
  public static final String FAILURE_MESSAGE = "message";
  
  /** possible error status code */
  public static final int ERROR_UNKNOWN = 0;
  /** possible error status code */
  public static final int ERROR_NO_PROFILE_LOCATION = 1001;
  /** possible error status code */
  public static final int ERROR_NO_PROFILE_NAME = 1002;
  /** possible error status code */
  public static final int ERROR_DIRECTORY_READONLY = 1003;
  
}
