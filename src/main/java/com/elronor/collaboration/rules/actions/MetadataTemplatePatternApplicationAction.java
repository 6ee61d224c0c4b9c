/*
 * Resolves a metadata template name by applying UserDefStringParser.extractPattern to the message
 * and the configured template name, then delegates to the inherited template application. A blank
 * result with warnings enabled is logged and the message passes on untouched.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.util.UserDefStringParser;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class MetadataTemplatePatternApplicationAction extends MetadataTemplateApplicationAction {

    private static final Logger logger = Logger.getLogger(MetadataTemplatePatternApplicationAction.class);
    
	protected MessageContext[] doAction(MessageContext context) throws ActionException {
		// resolved name is kept on the inherited field for use by super.doAction
		metadataTemplateNameFromPattern = UserDefStringParser.extractPattern(
				context.getMessage(),
				super.getMetadataTemplateName(),
				"ProdSeq",
				true);
		if (StringUtil.isNullEmptyOrBlank(metadataTemplateNameFromPattern)) {
			// With warnings disabled, a blank name still falls through to super.doAction.
			if (isLogWarnIfNoMatch()) {
				logger.warn("The metadata(s) represented by "+super.getMetadataTemplateName()+" pattern, must be defined in the message.");
				return new MessageContext[] { context };
			}
		}
		return super.doAction(context);
	}
	
	@Override
	public Object copy()
	{
		// The new instance takes this action's inherited settings through copyInto.
		Object dup = new MetadataTemplatePatternApplicationAction();
		// copy into the duped object
		super.copyInto(dup);
		return dup;
	}
}
