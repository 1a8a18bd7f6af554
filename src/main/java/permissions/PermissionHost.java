package permissions;

/**
 * An activity that asks for runtime permissions through a PermissionRequester.
 */
public interface PermissionHost {
    /**
     * The requester works with this activity, whose onRequestPermissionsResult gets the answers.
     */
    PermissionRequester getPermissionRequester();
}
