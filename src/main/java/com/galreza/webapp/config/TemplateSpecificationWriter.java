/*
 * Turns a TemplateSpecification returned by a JAX-RS resource into an HTML response by loading the
 * named FreeMarker template from the classpath and filling it with the data map.
 */
package com.galreza.webapp.config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

/**
 * Renders a TemplateSpecification as HTML with the FreeMarker template templates/<templateName>.ftlh,
 * which escapes the values it shows.
 */
@Provider
@Produces(MediaType.TEXT_HTML)
public class TemplateSpecificationWriter implements MessageBodyWriter<TemplateSpecification> {

	/**
	 * There is one configuration per writer instance, and it caches the templates it loads.
	 */
	private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_32);

	public TemplateSpecificationWriter() {
		configuration.setClassForTemplateLoading(getClass(), "/templates");
		configuration.setDefaultEncoding("UTF-8");
		configuration.setOutputEncoding("UTF-8");
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Also accepts subclasses of TemplateSpecification.
		return TemplateSpecification.class.isAssignableFrom(type);
	}

	@Override
	public void writeTo(TemplateSpecification templateSpecification, Class<?> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
		try {
			// A missing template surfaces from getTemplate as an IOException; a failure while
			// filling the template is wrapped in WebApplicationException, which the runtime turns
			// into a server error.
			configuration.getTemplate(templateSpecification.templateName + ".ftlh").process(templateSpecification.data, writer);
		} catch (TemplateException e) {
			throw new WebApplicationException(e);
		}
		// Flushed but not closed, so the runtime still owns the entity stream; nothing is flushed
		// after an exception.
		writer.flush();
	}
}
