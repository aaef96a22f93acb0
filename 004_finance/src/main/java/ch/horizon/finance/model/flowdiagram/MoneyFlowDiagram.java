/*
 * A titled, persisted money-flow diagram whose whole content is one MoneyFlowDocument, stored as a
 * single JSON text column. The converter turns the document into JSON and back.
 */
package ch.horizon.finance.model.flowdiagram;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;

@Entity
@Table(name = "finance_money_flow_diagram")
public class MoneyFlowDiagram extends BaseEntityAuditSecurity<User> {

	@NotBlank
	@Column(nullable = false, length = 120)
	private String title;

	/**
	 * The field starts as an empty document at the current schema version, so a new diagram meets
	 * the non-null column before any content is set.
	 */
	@Lob
	@Column(name = "document_json", nullable = false, columnDefinition = "LONGTEXT")
	@Convert(converter = MoneyFlowDocumentConverter.class)
	private MoneyFlowDocument document = MoneyFlowDocument.empty();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public MoneyFlowDocument getDocument() {
		return document;
	}

	public void setDocument(MoneyFlowDocument document) {
		this.document = document;
	}

	public String getLabel() {
		return title;
	}
}
