package dratador.preprocessing.tokenizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.uima.UIMAFramework;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.apache.uima.cas.ConstraintFactory;
import org.apache.uima.cas.FSIntConstraint;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.FSMatchConstraint;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeaturePath;
import org.apache.uima.cas.Type;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Level;

import dratador.preprocessing.types.Punctuation;
import dratador.preprocessing.types.StopWord;
import dratador.preprocessing.types.Word;

/**
 * The CategorizeWords determines which token will represent punctuations and
 * which tokens will represent words that will be included in the language
 * model. This CategorizeWords replaces the input annotations of type
 * <code>TokenType</code> by output annotations of type <code>Word</code>,
 * <code>Punctuation</code> and <code>StopWord</code>. A token that is fully
 * covered by an annotation of type <code>StopWordType</code> is removed, and
 * the covering annotation is replaced by a <code>StopWord</code>.
 */
public class CategorizeWords extends JCasAnnotator_ImplBase {

	/**
	 * The name of this component.
	 */
	public static String COMPONENT_NAME = "DRATADOR Categorize Words";

	/**
	 * The current version of this component.
	 */
	public static String COMPONENT_VERSION = "1.0";

	/**
	 * The full id that will identify this component.
	 */
	public static String COMPONENT_ID = COMPONENT_NAME + "-"
			+ COMPONENT_VERSION;

	/**
	 * The name of the token type.
	 */
	private static String PARAM_TOKEN_TYPE = "TokenType";

	/**
	 * The name of the stopword type.
	 */
	private static String PARAM_STOPWORD_TYPE = "StopWordType";

	/**
	 * The name of the configuration parameter listing the unicode classes
	 * that are considered punctuations.
	 */
	private static String PARAM_PUNC_CLASSES = "UnicodeClassForPunctuations";

	/**
	 * The list of views that will be processed. Default is
	 * "_InitialView".
	 */
	public static final String PARAM_VIEW_NAMES = "SofaNames";

	/**
	 * The list of SOFA that will be explored
	 */
	private String[] sofaNames;

	/**
	 * The name of the token type.
	 */
	private String theTokenTypeStr;

	/**
	 * The name of the stopword type.
	 */
	private String theStopWordTypeStr;

	/**
	 * Contains the list all class of unicode characters that should be
	 * considered punctuations. For instance, if you want a token made up only
	 * of the character "!" to be considered a punctuation token, you have to
	 * put "Po" in the corresponding parameter.
	 */
	private HashSet<Integer> thePunctuationClasses;

	/**
	 * The list of tokens that should be removed from the index, due to their
	 * transformation into words, punctuations or stop words.
	 */
	ArrayList<Annotation> toBeRemoved;

	/**
	 * The list of Annotations that should be added to the index
	 */
	ArrayList<Annotation> toBeAdded;

	/**
	 * This map categorizes each unicode class (i.e., the best categorization of
	 * each unicode character). The key represents the category as a string and
	 * the value represents the value returned by the method
	 * Character.getType(char ch)
	 */
	protected final static Map<String, Integer> TO_CHARACTER_CLASS = createCharacterToClassMapping();

	/**
	 * Creates a map categorizing the different unicode classes.
	 * 
	 * @return a map categorizing the different unicode classes.
	 */
	private static Map<String, Integer> createCharacterToClassMapping() {
		final Map<String, Integer> result = new HashMap<String, Integer>();
		result.put("Ll", (int) Character.LOWERCASE_LETTER);
		result.put("Lu", (int) Character.UPPERCASE_LETTER);
		result.put("Lm", (int) Character.MODIFIER_LETTER);
		result.put("Lo", (int) Character.OTHER_LETTER);
		result.put("Lt", (int) Character.TITLECASE_LETTER);
		result.put("Mc", (int) Character.COMBINING_SPACING_MARK);
		result.put("Me", (int) Character.ENCLOSING_MARK);
		result.put("Mn", (int) Character.NON_SPACING_MARK);
		result.put("Nd", (int) Character.DECIMAL_DIGIT_NUMBER);
		result.put("Nl", (int) Character.LETTER_NUMBER);
		result.put("No", (int) Character.OTHER_NUMBER);
		result.put("Pc", (int) Character.CONNECTOR_PUNCTUATION);
		result.put("Pd", (int) Character.DASH_PUNCTUATION);
		result.put("Pe", (int) Character.END_PUNCTUATION);
		result.put("Pi", (int) Character.INITIAL_QUOTE_PUNCTUATION);
		result.put("Pf", (int) Character.FINAL_QUOTE_PUNCTUATION);
		result.put("Po", (int) Character.OTHER_PUNCTUATION);
		result.put("Ps", (int) Character.START_PUNCTUATION);
		result.put("Sc", (int) Character.CURRENCY_SYMBOL);
		result.put("Sm", (int) Character.MATH_SYMBOL);
		result.put("Sk", (int) Character.MODIFIER_SYMBOL);
		result.put("So", (int) Character.OTHER_SYMBOL);
		result.put("Zl", (int) Character.LINE_SEPARATOR);
		result.put("Zp", (int) Character.PARAGRAPH_SEPARATOR);
		result.put("Zs", (int) Character.SPACE_SEPARATOR);
		result.put("Cc", (int) Character.CONTROL);
		result.put("Cf", (int) Character.FORMAT);
		result.put("Co", (int) Character.PRIVATE_USE);
		result.put("Cs", (int) Character.SURROGATE);
		result.put("Cn", (int) Character.UNASSIGNED);
		// The map is shared by all instances and cannot be changed. Its values match the int codes
		// returned by Character.getType.
		return Collections.unmodifiableMap(result);
	}

	/**
	 * This method is called a single time by the framework at component
	 * load-time. It reads and assigns the parameters of this
	 * annotator.<br>
	 * In CategorizeWords, the method reads the parameter SofaNames. If
	 * no parameter is found, the default value "_InitialView" is used.
	 */
	@Override
	public void initialize(UimaContext aContext)
			throws ResourceInitializationException {
		super.initialize(aContext);

		sofaNames = (String[]) getContext().getConfigParameterValue(
				PARAM_VIEW_NAMES);

		// With no view names configured, only the default view is processed.
		if (sofaNames == null || sofaNames.length <= 0)
			// Retrieve the default view.
			sofaNames = new String[] { CAS.NAME_DEFAULT_SOFA };

		// Read the configuration parameters.
		theTokenTypeStr = (String) aContext
				.getConfigParameterValue(PARAM_TOKEN_TYPE);

		theStopWordTypeStr = (String) aContext
				.getConfigParameterValue(PARAM_STOPWORD_TYPE);

		final String[] classes = (String[]) aContext
				.getConfigParameterValue(PARAM_PUNC_CLASSES);

		thePunctuationClasses = new HashSet<Integer>();

		for (final String className : classes) {
			final Integer classValue = TO_CHARACTER_CLASS.get(className);

			// Class names missing from TO_CHARACTER_CLASS are dropped without a message. If no
			// name matches, no token is ever punctuation.
			if (classValue != null)
				thePunctuationClasses.add(classValue);
		}

		// Log the successful initialization.
		UIMAFramework.getLogger().log(Level.INFO,
				COMPONENT_ID + " successfully initialized");
	}

	/**
	 * This method is the called for each CAS. It categorizes the tokens of
	 * each configured view into words, punctuations and stop words.
	 */
	public void process(JCas cas) throws AnalysisEngineProcessException {
		for (int i = 0; i < sofaNames.length; i++) {
			try {
				// Views are processed in the configured order. Failing to get any view stops
				// processing of all the views after it.
				final JCas currView = cas.getView(sofaNames[i]);

				doCategorization(currView);
			} catch (CASException e) {
				throw (new AnalysisEngineProcessException(
						"Could not process on the CAS named '"
								+ sofaNames[i] + "'. Maybe it does not exist.",
						null));
			}
		}
	}

	private void doCategorization(JCas cas) throws AnalysisEngineProcessException {
		// Both types are looked up again for every view, and a name missing from the type system
		// aborts this view.
		final Type theTokenType = initType(cas, theTokenTypeStr);
		final Type theStopWordType = initType(cas, theStopWordTypeStr);
		// The lists are rebuilt for each view, so one view's changes are applied before the next
		// view starts.
		toBeRemoved = new ArrayList<Annotation>();
		toBeAdded = new ArrayList<Annotation>();
		// Annotation offsets are never negative, so -1 makes sure the first token is always
		// handled.
		Integer lastBegin = -1;
		Integer lastEnd = -1;
		Integer toSkip = 0;
		final FSIterator<Annotation> itTokens = cas.getAnnotationIndex(
				theTokenType).iterator();

		while (itTokens.hasNext()) {
			final Annotation token = itTokens.next();

			// A token is handled only when its begin or its end differs from the last handled
			// token, so a second token with the same span is ignored.
			if (token.getBegin() != lastBegin || token.getEnd() != lastEnd) {
				lastBegin = token.getBegin();
				lastEnd = token.getEnd();

				// Tokens after the first one under a stop word were already queued for removal by
				// updateStopWords. Each of them is skipped here, and it still moves lastBegin and
				// lastEnd.
				if (toSkip > 0)
					toSkip--;
				else {
					// Is it a stop word?
					final Annotation covSW = getCoveringStopWord(cas,
							theStopWordType, token);

					if (covSW != null)
						toSkip = updateStopWords(cas, theTokenType, covSW);
					else if (isPunctuation(token))
						updatePunctuation(cas, token);
					else
						updateRegularWord(cas, token);
				}
			}
		}

		// Index changes wait until the token iterator is finished, because changing an index while
		// one of its iterators is in use breaks that iterator in UIMA. Removals run before
		// additions.
		for (final Annotation annotation : toBeRemoved) {
			annotation.removeFromIndexes();
		}

		for (final Annotation annotation : toBeAdded) {
			annotation.addToIndexes();
		}
	}

	/**
	 * Initializes the types cited from the configuration XML file.
	 * 
	 * @throws AnalysisEngineProcessException
	 *             if the type cannot be found in the type system.
	 */
	private Type initType(JCas cas, String name)
			throws AnalysisEngineProcessException {
		Type res = cas.getTypeSystem().getType(name);

		if (res == null)
			throw (new AnalysisEngineProcessException(
					"The type named '"
							+ name + "' cannot be found in the"
							+ "current type system.", null));

		return res;
	}

	/**
	 * Maps the input annotation STOKEN to the output annotation WORD.
	 * 
	 * @param cas
	 *            The CAS which is being processed.
	 * @param token
	 *            The input token which is a regular word.
	 */
	private void updateRegularWord(JCas cas, Annotation token) {
		// Only the span is copied; nothing else from the token is carried over to the Word.
		final Word w = new Word(cas);
		w.setBegin(token.getBegin());
		w.setEnd(token.getEnd());
		toBeRemoved.add(token);
		toBeAdded.add(w);
	}

	/**
	 * Maps the input annotation STOKEN to the output annotation PUNCTUATION.
	 * 
	 * @param cas
	 *            The CAS which is being processed.
	 * @param token
	 *            The input token which is a punctuation.
	 */
	private void updatePunctuation(JCas cas, Annotation token) {
		// Only the span is copied; nothing else from the token is carried over to the Punctuation.
		final Punctuation p = new Punctuation(cas);
		p.setBegin(token.getBegin());
		p.setEnd(token.getEnd());
		toBeRemoved.add(token);
		toBeAdded.add(p);
	}

	/**
	 * Removes input annotation STOKENs covered by COVSW, replaces COVSW by a
	 * STOPWORD annotation.
	 * 
	 * @param cas
	 *            The CAS which is being processed.
	 * @param tokType
	 *            The token type.
	 * @param covSW
	 *            The input stopword.
	 * @return The number of covered token spans minus one, i.e. the number of
	 *         following tokens to skip.
	 */
	private Integer updateStopWords(JCas cas, Type tokType, Annotation covSW) {
		final StopWord sw = new StopWord(cas);
		sw.setBegin(covSW.getBegin());
		sw.setEnd(covSW.getEnd());
		toBeAdded.add(sw);
		Integer toSkip = 0;
		Integer lastBegin = -1;
		Integer lastEnd = -1;
		// Holds the tokens the subiterator yields for covSW's span. All of them are queued for
		// removal, including the token being handled. A token with the same span as the one before
		// it is not counted, as the caller ignores it without skipping.
		final FSIterator<Annotation> itTokens = cas.getAnnotationIndex(
				tokType).subiterator(covSW);

		while (itTokens.hasNext()) {
			final Annotation tok = itTokens.next();
			toBeRemoved.add(tok);
			if (tok.getBegin() != lastBegin || tok.getEnd() != lastEnd)
				toSkip++;
			lastBegin = tok.getBegin();
			lastEnd = tok.getEnd();
		}

		// The covering stop-word input annotation is removed too; the new StopWord with the same
		// span takes its place.
		toBeRemoved.add(covSW);

		// The token that triggered this call is one of the covered tokens, so it is not counted.
		// For example, a stop word covering 3 tokens gives 2. If no token is found this returns
		// -1, and the caller's "toSkip > 0" test treats that the same as 0.
		return toSkip - 1;
	}

	/**
	 * Looks for a stop word annotation covering the parameter token.
	 * 
	 * @param jcas
	 *            The current CAS.
	 * @param typeSW
	 *            The stop word type.
	 * @param token
	 *            The token to be checked.
	 * @return the first covering stop word annotation, or null if there is
	 *         none.
	 */
	private Annotation getCoveringStopWord(JCas jcas, Type typeSW, Annotation token) {
		// We will need to build this constraint expression:
		// stopword.begin <= token.begin AND token.end <= stopword.end.

		final ConstraintFactory cf = jcas.getConstraintFactory();

		final FSIntConstraint beginCons = cf.createIntConstraint();
		beginCons.leq(token.getBegin());

		// begin and end are Annotation features, so the features taken from the token's type also
		// match on the stop-word type.
		final Feature beginFeature = token.getType()
				.getFeatureByBaseName("begin");
		final FeaturePath beginPath = jcas.createFeaturePath();
		beginPath.addFeature(beginFeature);

		final FSMatchConstraint begin = cf.embedConstraint(beginPath, beginCons);

		final FSIntConstraint endCons = cf.createIntConstraint();
		endCons.geq(token.getEnd());

		final Feature endFeature = token.getType().getFeatureByBaseName("end");
		final FeaturePath endPath = jcas.createFeaturePath();
		endPath.addFeature(endFeature);

		final FSMatchConstraint end = cf.embedConstraint(endPath, endCons);
		final FSMatchConstraint beginAndEnd = cf.and(begin, end);

		// Scans the whole stop-word index. The first match in index order is returned, so when
		// several stop words cover a token, only the first one is used.
		final FSIterator<Annotation> itCovSW = jcas.createFilteredIterator(
				jcas.getAnnotationIndex(typeSW).iterator(), beginAndEnd);

		if (itCovSW.hasNext())
			return itCovSW.next();

		return null;
	}

	/**
	 * Checks if the input STOKEN is a punctuation.
	 * 
	 * @param token
	 *            The input STOKEN.
	 * @return true iff the input STOKEN is a punctuation.
	 */
	private boolean isPunctuation(Annotation token) {
		final String text = token.getCoveredText();

		// A single character is punctuation when its Unicode class is one of the configured
		// classes.
		if (text.length() == 1)
			return isPunctuationClass(Character.getType(text.charAt(0)));

		// Only the first and last characters are checked. "..." and "!a!" both count as
		// punctuation, but "a!" does not.
		if (text.length() > 1) {
			final char head = text.charAt(0);
			final char tail = text.charAt(text.length() - 1);

			if (isPunctuationClass(Character.getType(head))
					&& isPunctuationClass(Character.getType(tail)))
				return true;

			return false;
		}

		// An empty covered text is never punctuation.
		return false;
	}

	/**
	 * Checks if the unicode class of a given character should happen in an
	 * annotation of type punctuation.
	 * 
	 * @param type
	 *            The unicode class of the character.
	 * @return true iff the character start a punctuation, as defined by the
	 *         unicode class.
	 */
	private boolean isPunctuationClass(final int type) {
		return thePunctuationClasses.contains(type);
	}
}
