package no.ob.mail.mail;

import no.ob.mail.ObActivity;

/**
 * Base of the mail screens (MailView, MailCompose, AccountActivity, MailSignature, RxdAction).
 * They use ObActivity's menus, print and pause/resume registration as they are.
 */
public class MailActivity extends ObActivity {
}
