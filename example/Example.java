import com.jetbrains.gateway.ssh.CipherKeys;
import com.jetbrains.gateway.ssh.SshTunnel;

// Creates two keys with the same first seed and applies one window along the first key's chain.
public class Example {

    public static void main(String[] args) {
        long seed1 = Long.parseLong(args[0]);
        long seed2 = Long.parseLong(args[1]);
        SshTunnel key = CipherKeys.create(seed1, seed2, null);
        SshTunnel other = CipherKeys.create(seed1, seed2 + 1, null);
        System.out.println("same head: " + (key == other));

        // With a zero tag, a zero window reads the bits without changing them.
        long before = key.adjustWindow(0);
        key.adjustWindow(0xFFFFL);
        long after = key.adjustWindow(0);
        System.out.printf("window before: %012x%n", before);
        System.out.printf("window after:  %012x%n", after);
    }
}
