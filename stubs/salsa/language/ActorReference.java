/* Stand-in for the actor runtime's ActorReference, written from the calls Purge and Status make. */
package salsa.language;

/** What a Message can be sent to. */
public interface ActorReference {

    void send(Message message);
}
