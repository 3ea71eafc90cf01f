/*
 * Resolves Thymeleaf templates from database rows instead of files. A template name that matches
 * one of the configured patterns is looked up by path through TemplateRepository. The stored
 * content is then handed to StringTemplateResolver, which treats that string as the template text
 * itself.
 */
package pl.solrivo.restserver.service.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.StringTemplateResolver;
import org.thymeleaf.templateresource.ITemplateResource;

import pl.solrivo.restserver.db.main.TemplateEntity;
import pl.solrivo.restserver.db.repo.TemplateRepository;

public class TemplateResourceResolver extends StringTemplateResolver {

    @Autowired
    private TemplateRepository templateRepository;

    public TemplateResourceResolver(String prefix, TemplateMode templateMode, String... extensions) {
        super();
        setTemplateMode(templateMode);
        Set<String> patternsSet = new HashSet<String>();
        for (String extension : extensions) {
            patternsSet.add(String.format("%s*.%s", prefix, extension));
        }
        setResolvablePatterns(patternsSet);
    }

    @Override
    protected ITemplateResource computeTemplateResource(IEngineConfiguration configuration, String ownerTemplate,
            String template, Map<String, Object> templateResolutionAttributes) {
        // The template name is the lookup path. templateRepository is field-injected, so it is set
        // only when Spring manages this instance, and never during the constructor. Null comes
        // back when there is no row or the row has no content.
        TemplateEntity templateEntity = templateRepository.findByPath(template);
        if (templateEntity != null ) {
            String templateText = templateEntity.getContent();
            if (templateText == null) {
                return null;
            }
            return super.computeTemplateResource(configuration, ownerTemplate, templateText, templateResolutionAttributes);
        }
        return null;
    }

}
