package command;

/** Payload of IO-control 818 (change the password): old and new password, 32 zero-padded bytes each. */
public class PasswordUtils {
    public static byte[] createChangeRequest(String oldPassword, String newPassword) {
        byte[] data = new byte[64];
        byte[] old = oldPassword.getBytes(), fresh = newPassword.getBytes();
        System.arraycopy(old, 0, data, 0, Math.min(old.length, 31));
        System.arraycopy(fresh, 0, data, 32, Math.min(fresh.length, 31));
        return data;
    }
}
