package com.galreza;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The context the programs make: a scan over com.galreza.
 */
@Configuration
@ComponentScan("com.galreza")
public class ScanGalreZa {
}
