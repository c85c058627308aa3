package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The charge dialog of one entry: a charge is one SMS to the number the JAD names
 * (Charge-Number), sent through the Wireless Messaging API. Where no SMS can be sent the charge
 * fails and the dialog offers a retry.
 */
final class Billing extends ChargeCanvas {

    Billing(int entryId) {
        super(entryId);
    }

    protected boolean performCharge() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + midlet.getAppProperty("Charge-Number"));
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(currentEntry.key);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
