package melvotra.gui;

import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A text field that searches the objects a supplier gives, by their formatted text. */
public class SearchField<T> extends JTextField {
	private static final long serialVersionUID = 1L;

	private final Supplier<Stream<T>> d_objs;
	private final Function<T, String> d_format;

	public SearchField(Supplier<Stream<T>> objs, Function<T, String> format) {
		d_objs = objs;
		d_format = format;
	}

	/** Tells observer of each change of the text, and at once if notifyNow. */
	public void addObserver(BiConsumer<SearchField<T>, DocumentEvent> observer, boolean notifyNow) {
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				observer.accept(SearchField.this, e);
			}

			public void removeUpdate(DocumentEvent e) {
				observer.accept(SearchField.this, e);
			}

			public void changedUpdate(DocumentEvent e) {
				observer.accept(SearchField.this, e);
			}
		});
		if (notifyNow) {
			// The observer is called with a null event here, so it must accept null.
			observer.accept(this, null);
		}
	}

	/** @return a filter passing the objects whose text contains the typed text, ignoring case */
	public Predicate<T> getFilter() {
		// Locale.ROOT keeps case folding independent of the default locale, for example the
		// Turkish dotless i.
		String text = getText().toLowerCase(Locale.ROOT);
		// A snapshot of the matches at this call. Empty text matches every object. Later typing
		// needs a new getFilter.
		Set<T> found = d_objs.get().filter(obj -> d_format.apply(obj).toLowerCase(Locale.ROOT).contains(text))
				.collect(Collectors.toSet());
		// Objects are matched by equals and hashCode.
		return found::contains;
	}
}
