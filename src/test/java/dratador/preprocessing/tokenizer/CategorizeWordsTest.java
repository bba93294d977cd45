package dratador.preprocessing.tokenizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.analysis_engine.metadata.FixedFlow;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.util.XMLInputSource;
import org.junit.Test;

/**
 * Runs CategorizeWords as the example pipeline joins it: the whole of
 * example/Pipeline.xml, or its CategorizeWords step alone on tokens that the
 * test adds itself.
 */
public class CategorizeWordsTest {

	private static final String TOKEN = "org.apache.uima.TokenAnnotation";

	private static AnalysisEngineDescription pipeline() throws Exception {
		return UIMAFramework.getXMLParser().parseAnalysisEngineDescription(
				new XMLInputSource("example/Pipeline.xml"));
	}

	/**
	 * The pipeline with only its CategorizeWords step in the flow, that
	 * parameter set in that step first.
	 */
	private static AnalysisEngine categorizeWords(String name, Object value)
			throws Exception {
		final AnalysisEngineDescription desc = pipeline();
		((FixedFlow) desc.getAnalysisEngineMetaData().getFlowConstraints())
				.setFixedFlow(new String[] { "CategorizeWords" });
		((AnalysisEngineDescription) desc.getDelegateAnalysisEngineSpecifiers()
				.get("CategorizeWords")).getAnalysisEngineMetaData()
				.getConfigurationParameterSettings()
				.setParameterValue(name, value);
		return UIMAFramework.produceAnalysisEngine(desc);
	}

	/** Sets the view's text and adds a token over each space-separated piece. */
	private static void tokenize(JCas view, String text) {
		view.setDocumentText(text);
		int begin = 0;
		for (final String piece : text.split(" ")) {
			annotate(view, TOKEN, begin, begin + piece.length());
			begin += piece.length() + 1;
		}
	}

	/** Adds an annotation of that type over begin..end. */
	private static void annotate(JCas view, String type, int begin, int end) {
		final AnnotationFS annotation = view.getCas().createAnnotation(
				view.getTypeSystem().getType(type), begin, end);
		view.getCas().addFsToIndexes(annotation);
	}

	/** The view's annotations as "Type[covered text]", sentences and the document left out. */
	private static String annotations(JCas view) {
		final StringBuilder result = new StringBuilder();
		for (final Annotation a : view.getAnnotationIndex()) {
			final String type = a.getType().getShortName();
			if (!type.equals("DocumentAnnotation")
					&& !type.equals("SentenceAnnotation"))
				result.append(' ').append(type).append('[')
						.append(a.getCoveredText()).append(']');
		}
		return result.toString().trim();
	}

	private static String runPipeline(String text) throws Exception {
		final AnalysisEngine engine = UIMAFramework.produceAnalysisEngine(pipeline());
		final JCas cas = engine.newJCas();
		cas.setDocumentText(text);
		engine.process(cas);
		return annotations(cas);
	}

	private static String runOnTokens(AnalysisEngine engine, String text)
			throws Exception {
		return runOnTokens(engine, text, 0, 0);
	}

	/**
	 * Runs the engine on the text's tokens and on one more annotation of each
	 * of the types over begin..end.
	 */
	private static String runOnTokens(AnalysisEngine engine, String text,
			int begin, int end, String... types) throws Exception {
		final JCas cas = engine.newJCas();
		tokenize(cas, text);
		for (final String type : types)
			annotate(cas, type, begin, end);
		engine.process(cas);
		return annotations(cas);
	}

	/** The message and cause of the AnalysisEngineProcessException that the engine throws on one token. */
	private static String failure(AnalysisEngine engine) throws Exception {
		try {
			runOnTokens(engine, "a");
		} catch (AnalysisEngineProcessException e) {
			return e.getMessage() + " " + e.getCause();
		}
		fail("no AnalysisEngineProcessException");
		return null;
	}

	@Test
	public void categorizesADocument() throws Exception {
		assertEquals("StopWord[The] Word[dog] Word[barks] Punctuation[!]",
				runPipeline("The dog barks!"));
		// Tokens sharing only their begin or only their end are each categorized.
		assertEquals("Word[New York] Word[New] Word[York]",
				runOnTokens(categorizeWords("SofaNames", null), "New York", 0, 8,
						TOKEN));
	}

	@Test
	public void punctuationIsTheTokenWhoseEndsAreInAConfiguredClass()
			throws Exception {
		final String text = "... !a! a! , - x";
		assertEquals("Punctuation[...] Punctuation[!a!] Word[a!] Punctuation[,] Word[-] Word[x]",
				runOnTokens(categorizeWords("UnicodeClassForPunctuations",
						new String[] { "Xx", "Po" }), text));
		assertEquals("Word[...] Word[!a!] Word[a!] Word[,] Word[-] Word[x]",
				runOnTokens(categorizeWords("UnicodeClassForPunctuations",
						new String[] { "Xx" }), text));
	}

	@Test
	public void aStopWordOverSeveralTokensBecomesOneStopWord() throws Exception {
		assertEquals("Word[Cats] StopWord[as well as] Word[dogs] Punctuation[.]",
				runPipeline("Cats as well as dogs."));
		// A second token with the same span under a stop word skips no token after it.
		assertEquals("StopWord[the] Word[dog]",
				runOnTokens(categorizeWords("SofaNames", null), "the dog", 0, 3,
						TOKEN, "org.apache.uima.DictionaryEntry"));
	}

	/**
	 * Runs with SofaNames set, on one token in _InitialView and one in the
	 * view "second", and gives what is left in "second".
	 */
	private static String secondView(String[] sofaNames) throws Exception {
		final AnalysisEngine engine = categorizeWords("SofaNames", sofaNames);
		final JCas cas = engine.newJCas();
		tokenize(cas, "a");
		tokenize(cas.createView("second"), "a");
		engine.process(cas);
		assertEquals("Word[a]", annotations(cas));
		return annotations(cas.getView("second"));
	}

	@Test
	public void categorizesEachConfiguredView() throws Exception {
		assertEquals("Word[a]",
				secondView(new String[] { "_InitialView", "second" }));
		assertEquals("TokenAnnotation[a]", secondView(null));
	}

	@Test
	public void failsOnAMissingTypeOrView() throws Exception {
		assertTrue(failure(categorizeWords("TokenType", "no.such.Token"))
				.contains("'no.such.Token'"));
		assertTrue(failure(categorizeWords("StopWordType", "no.such.StopWord"))
				.contains("'no.such.StopWord'"));
		assertTrue(failure(categorizeWords("SofaNames", new String[] { "missing" }))
				.contains("missing"));
	}
}
