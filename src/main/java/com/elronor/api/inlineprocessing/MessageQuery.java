package com.elronor.api.inlineprocessing;

import com.elronor.collaboration.rules.actions.InlineProcessingMessageQuery;

import java.util.Collection;

/**
 * Allows for query of inline processing messages.
 */
public class MessageQuery {

	/**
	 * Retrieves message by the Core Message Id.
	 *
	 * @param coreMessageId Core Message Identifier
	 * @return Message object with matching Core Message Id
	 */
	public static Message queryMessageByCoreId(String coreMessageId) {
		// Pure pass-through to InlineProcessingMessageQuery. No arguments are checked here, so a
		// null id reaches it unchanged.
		return InlineProcessingMessageQuery.queryMessageByCoreId(coreMessageId);
	}

	/**
	 * Retrieves message(s) by the External Integration Message Id.
	 *
	 * @param integrationMessageId External Integration Message Id
	 * @return Collection of Message objects with matching Integration Message Id
	 */
	public static Collection queryMessageByIntegrationId(String integrationMessageId) {
		// Returns a raw Collection; per the description above, its elements are Message objects.
		return InlineProcessingMessageQuery.queryMessageByIntegrationId(integrationMessageId);
	}

	/**
	 * Retrieves message(s) by the Source Message Id.
	 *
	 * @param messageId Source Message Identifier
	 * @return Collection of Message objects with matching Message Id
	 */
	public static Collection queryMessageByMessageId(String messageId) {
		return InlineProcessingMessageQuery.queryMessageByMessageId(messageId);
	}

}
