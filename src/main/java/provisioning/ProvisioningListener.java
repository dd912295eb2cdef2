package provisioning;

/**
 * Receives the remote provisioning URL that the provisioning server gave for an account.
 */
public interface ProvisioningListener {
    void onProvisioningUrlReceived(String url);
}
