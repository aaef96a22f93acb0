/*
 * Streams a tenant's finance rows into one finance.json entry of a privacy export. The entry holds
 * the tenant and user ids and a tables object that maps each table name to an array of its rows.
 * Rows are read through JDBC one page at a time, so a large table is never loaded whole. Tables
 * listed by name are filtered on their own tenant_id column. The three persona link tables are
 * filtered through joins to their owning tables instead.
 */
package ch.horizon.finance.service;

import ch.horizon.user.service.PrivacyDataExportContext;
import ch.horizon.user.service.PrivacyDataExportEntryWriter;
import ch.horizon.user.service.StreamingPrivacyDataExportContributor;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

import tools.jackson.core.JsonGenerator;

@Component
@RequiredArgsConstructor
public class FinancePrivacyDataExportContributor implements StreamingPrivacyDataExportContributor {

  /**
   * Sets how many rows each query fetches. writeTable stops when a page returns fewer rows than
   * this, so a table of exactly 1000 rows costs one extra, empty query.
   */
  static final int PAGE_SIZE = 1000;

  /**
   * Lists the tables exported with the generic query, which filters on tenant_id and orders by id
   * to keep paging stable, so each listed table needs both columns. The names are concatenated
   * into the SQL text rather than bound as parameters.
   */
  private static final List<String> TENANT_TABLES =
      List.of(
          "finance_portfolio",
          "finance_budget",
          "finance_budget_item",
          "finance_budget_account",
          "finance_budget_category",
          "finance_persona",
          "finance_real_estate",
          "finance_tax_context",
          "finance_asset_allocation_entry",
          "finance_portfolio_snapshot",
          "finance_portfolio_transaction",
          "finance_scenario",
          "finance_scenario_asset_parameter",
          "finance_financial_plan",
          "finance_projection",
          "finance_financial_goal",
          "finance_recurring_stream",
          "finance_employment_income",
          "finance_projection_portfolio",
          "finance_projection_real_estate",
          "finance_projection_target_allocation",
          "finance_projection_event");

  private final NamedParameterJdbcTemplate jdbcTemplate;

  @Override
  public void writeEntries(PrivacyDataExportContext context, PrivacyDataExportEntryWriter writer)
      throws IOException {
    // All finance tables go into a single JSON entry, and the callback writes its entire content.
    writer.writeJsonEntry("finance.json", generator -> writeFinanceExport(generator, context));
  }

  @SuppressWarnings("resource")
  private void writeFinanceExport(JsonGenerator generator, PrivacyDataExportContext context)
      throws IOException {
    // Opens the root object. The two end calls at the bottom close the tables object and then this
    // root, so every path through the method must leave the nesting balanced.
    generator.writeStartObject();
    generator.writePOJOProperty("tenantId", context.tenantId());
    generator.writePOJOProperty("userId", context.userId());
    generator.writeObjectPropertyStart("tables");

    // Without a tenant id no query runs, and tables stays an empty object while tenantId is
    // written as null.
    if (context.tenantId() != null) {
      // This map is immutable. writeTable copies it for each page before adding limit and offset.
      Map<String, Object> parameters = Map.of("tenantId", context.tenantId());
      for (String table : TENANT_TABLES) {
        writeTable(
            generator,
            table,
            "SELECT * FROM "
                + table
                + " WHERE tenant_id = :tenantId ORDER BY id LIMIT :limit OFFSET :offset",
            parameters);
      }
      // A link row is kept only when both its budget and its persona belong to the tenant. Paging
      // order uses the two key columns instead of id.
      writeTable(
          generator,
          "finance_budget_persona",
          """
          SELECT finance_budget_persona.*
          FROM finance_budget_persona
          JOIN finance_budget ON finance_budget.id = finance_budget_persona.budget_id
          JOIN finance_persona ON finance_persona.id = finance_budget_persona.persona_id
          WHERE finance_budget.tenant_id = :tenantId AND finance_persona.tenant_id = :tenantId
          ORDER BY finance_budget_persona.budget_id, finance_budget_persona.persona_id
          LIMIT :limit OFFSET :offset
          """,
          parameters);
      writeTable(
          generator,
          "finance_portfolio_persona",
          """
          SELECT finance_portfolio_persona.*
          FROM finance_portfolio_persona
          JOIN finance_portfolio ON finance_portfolio.id = finance_portfolio_persona.portfolio_id
          JOIN finance_persona ON finance_persona.id = finance_portfolio_persona.persona_id
          WHERE finance_portfolio.tenant_id = :tenantId AND finance_persona.tenant_id = :tenantId
          ORDER BY finance_portfolio_persona.portfolio_id, finance_portfolio_persona.persona_id
          LIMIT :limit OFFSET :offset
          """,
          parameters);
      // Unlike the two link tables above, this one checks only the projection side against the
      // tenant, and the persona is not joined.
      writeTable(
          generator,
          "finance_projection_persona",
          """
          SELECT finance_projection_persona.*
          FROM finance_projection_persona
          JOIN finance_projection ON finance_projection.id = finance_projection_persona.projection_id
          WHERE finance_projection.tenant_id = :tenantId
          ORDER BY finance_projection_persona.projection_id, finance_projection_persona.persona_id
          LIMIT :limit OFFSET :offset
          """,
          parameters);
    }

    // Closes the tables object first and then the root object.
    generator.writeEndObject();
    generator.writeEndObject();
  }

  @SuppressWarnings("resource")
  private void writeTable(
      JsonGenerator generator, String exportName, String sql, Map<String, Object> parameters)
      throws IOException {
    // Writes the export name as a property of the tables object, followed by an array of rows. A
    // table with no matching rows yields an empty array.
    generator.writeName(exportName);
    generator.writeStartArray();
    int offset = 0;
    while (true) {
      // Makes a fresh mutable copy for each page, because the caller's map is built with Map.of
      // and cannot take the limit and offset keys.
      Map<String, Object> pageParameters = new LinkedHashMap<>(parameters);
      pageParameters.put("limit", PAGE_SIZE);
      pageParameters.put("offset", offset);
      // Each row arrives as a map from column name to value, and the generator writes it as a JSON
      // object.
      List<Map<String, Object>> page = jdbcTemplate.queryForList(sql, pageParameters);
      for (Map<String, Object> row : page) {
        generator.writePOJO(row);
      }
      // A short page ends the loop. For example, 2350 rows are read as pages of 1000, 1000 and
      // 350, and the page of 350 stops it.
      if (page.size() < PAGE_SIZE) {
        break;
      }
      // OFFSET paging depends on the ORDER BY in every query passed in, since without it pages
      // could overlap or skip rows.
      offset += PAGE_SIZE;
    }
    generator.writeEndArray();
  }
}
