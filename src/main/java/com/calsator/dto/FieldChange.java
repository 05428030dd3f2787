package com.calsator.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The previous and the current text of one configuration field.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FieldChange {

    private String previous;
    private String current;
}
