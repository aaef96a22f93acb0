package ch.horizon.finance.dto.projection;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Einzelner Datenpunkt innerhalb einer Simulationsreihe.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ProjectionPointDTO {

    /**
     * Stichtag des Datenpunkts.
     */
    private LocalDate date;

    /**
     * Nominaler Vermögenswert zum Datum.
     */
    private BigDecimal nominalValue;

    /**
     * Inflationsbereinigter Vermögenswert zum Datum.
     */
    private BigDecimal realValue;
}
