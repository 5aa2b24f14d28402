/*
 * Renders the theme templates (classpath:/templates) with Thymeleaf. Every @Finder bean is a
 * template variable under its bean name. Finders answer with Mono or Flux, so an expression whose
 * value is one of them yields what it emits (a Flux as a list); for that, templates are processed
 * on the bounded elastic scheduler instead of the event loop.
 */
package run.halo.app.theme;

import java.nio.charset.Charset;
import java.util.Set;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.thymeleaf.autoconfigure.ThymeleafProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.MediaType;
import org.thymeleaf.context.IContext;
import org.thymeleaf.context.IExpressionContext;
import org.thymeleaf.dialect.IDialect;
import org.thymeleaf.spring6.SpringWebFluxTemplateEngine;
import org.thymeleaf.spring6.dialect.SpringStandardDialect;
import org.thymeleaf.spring6.expression.SPELVariableExpressionEvaluator;
import org.thymeleaf.spring6.view.reactive.ThymeleafReactiveViewResolver;
import org.thymeleaf.standard.expression.IStandardVariableExpression;
import org.thymeleaf.standard.expression.IStandardVariableExpressionEvaluator;
import org.thymeleaf.standard.expression.StandardExpressionExecutionContext;
import org.thymeleaf.templateresolver.ITemplateResolver;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.theme.finders.Finder;

/**
 * Builds the reactive Thymeleaf engine by hand, so this bean stands in for an auto-configured one,
 * and fills the view resolver's static variables once startup has finished. Rendering and
 * evaluation depend on each other. The dialect's evaluator blocks on each Mono or Flux a template
 * expression returns. That is only allowed because `processStream` subscribes off the event loop.
 * Resolvers and dialects are drawn from the context in their declared order.
 */
@Configuration(proxyBeanMethods = false)
class ThemeConfiguration {

    /**
     * `setDialect` goes before the `addDialect` loop because Thymeleaf's `setDialect` discards any
     * dialects already registered, which would drop the beans added below.
     */
    @Bean
    SpringWebFluxTemplateEngine templateEngine(ThymeleafProperties properties,
        ObjectProvider<ITemplateResolver> templateResolvers, ObjectProvider<IDialect> dialects) {
        var engine = new SpringWebFluxTemplateEngine() {
            @Override
            public Publisher<DataBuffer> processStream(String template,
                Set<String> markupSelectors, IContext context, DataBufferFactory bufferFactory,
                MediaType mediaType, Charset charset, int responseMaxChunkSizeBytes) {
                // `subscribeOn` moves the subscription, and with it the template processing and
                // every `block()` in `evaluate`, onto a bounded elastic worker. Reactor rejects
                // `block()` on its non-blocking threads.
                return Flux.from(super.processStream(template, markupSelectors, context,
                        bufferFactory, mediaType, charset, responseMaxChunkSizeBytes))
                    .subscribeOn(Schedulers.boundedElastic());
            }
        };
        // Subclassing the standard dialect keeps all its processors and swaps only the evaluator
        // used for `${...}` expressions.
        engine.setDialect(new SpringStandardDialect() {
            @Override
            public IStandardVariableExpressionEvaluator getVariableExpressionEvaluator() {
                return ThemeConfiguration::evaluate;
            }
        });
        // The engine is not built by Boot, so the two `ThymeleafProperties` settings that matter
        // are copied over by hand.
        engine.setEnableSpringELCompiler(properties.isEnableSpringElCompiler());
        engine.setRenderHiddenMarkersBeforeCheckboxes(
            properties.isRenderHiddenMarkersBeforeCheckboxes());
        templateResolvers.orderedStream().forEach(engine::addTemplateResolver);
        dialects.orderedStream().forEach(engine::addDialect);
        return engine;
    }

    /**
     * SpEL evaluates the expression first. The reactive result is then unwrapped. A Mono gives its
     * value, or null if it is empty. A Flux of three items becomes a three-element List, and an
     * empty Flux becomes an empty List. Any other value is returned unchanged.
     */
    private static Object evaluate(IExpressionContext context, IStandardVariableExpression expression,
        StandardExpressionExecutionContext executionContext) {
        var value = SPELVariableExpressionEvaluator.INSTANCE.evaluate(context, expression,
            executionContext);
        if (value instanceof Mono<?> mono) {
            return mono.block();
        }
        return value instanceof Flux<?> flux ? flux.collectList().block() : value;
    }

    @Bean
    SmartInitializingSingleton finderTemplateVariables(ThymeleafReactiveViewResolver viewResolver,
        ApplicationContext context) {
        return () -> viewResolver.setStaticVariables(context.getBeansWithAnnotation(Finder.class));
    }
}
