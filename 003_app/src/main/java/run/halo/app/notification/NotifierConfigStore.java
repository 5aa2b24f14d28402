/*
 * Keeps the settings of each notifier: the sender's (how it sends) and the receiver's, as JSON.
 */
package run.halo.app.notification;

import com.fasterxml.jackson.databind.node.ObjectNode;

import reactor.core.publisher.Mono;

public interface NotifierConfigStore {

    Mono<ObjectNode> fetchReceiverConfig(String notifierName);

    Mono<ObjectNode> fetchSenderConfig(String notifierName);

    Mono<Void> saveReceiverConfig(String notifierName, ObjectNode config);

    Mono<Void> saveSenderConfig(String notifierName, ObjectNode config);
}
