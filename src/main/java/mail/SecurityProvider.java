package mail;

import java.security.Provider;

/**
 * The security provider registered for JavaMail. Added last and offering no algorithms of its
 * own, it leaves SSL and STARTTLS to the platform's providers.
 */
public final class SecurityProvider extends Provider {
    @SuppressWarnings("deprecation")
    public SecurityProvider() {
        // The name MailTask identifies this provider in the platform's provider list.
        super("MailTask", 1.0, "MailTask security provider for JavaMail");
    }
}
